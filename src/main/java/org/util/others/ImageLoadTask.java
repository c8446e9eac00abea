/*
 * Downloads a bitmap from a URL on a background thread and shows it. The download is skipped when
 * the URL is empty or equals the image already shown. The bitmap goes to MainActivity.main as the
 * background, then to the ImageView on the UI thread, and is saved as a private JPEG file.
 * doInBackground stores the URL in imageURL, which saveImage later writes to the default shared
 * preferences, so saveImage records a URL only after the task has run.
 */
package org.util.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bratebex.multiradio.MainActivity;

public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private String url;
	private ImageView imageView;
	private Context context;
	private String curImageURL, imageURL, captionStr;

	public ImageLoadTask(Context context, String url, ImageView imageView, TextView caption, String curImageURL) {
		this.url = url;
		this.imageView = imageView;
		this.context = context;
		this.curImageURL = curImageURL;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			if ((url != null) && (!url.isEmpty())) {
				imageURL = url;

				// A URL equal to curImageURL is already shown, so nothing is fetched and the null
				// result makes onPostExecute do nothing.
				if ((imageURL != null) && (!imageURL.isEmpty()) && (!imageURL.equals(curImageURL))) {
					URL urlConnection = new URL(imageURL);
					HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					// BitmapFactory returns null when the stream cannot be decoded.
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();
					if (MainActivity.main != null) MainActivity.main.setBackground(bitmap);
					return bitmap;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the URL is empty, unchanged, or any step above threw.
		return null;
	}

	@Override
    protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			imageView.setImageBitmap(result);
			saveImage(context, result, "background");
		}
	}

	public void saveImage(Context mContext, Bitmap bitmapImage, String name) {
	    FileOutputStream fos;
	    try {
	        // MODE_PRIVATE replaces any earlier file of the same name in the app's internal
	        // storage, so only the latest background is kept.
	        fos = mContext.openFileOutput(name, Context.MODE_PRIVATE);
	        // JPEG at quality 90, so the stored copy is lossy even when the download was not.
	        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// Links the stored file to the URL it came from.
			editor.putString("station_bg", imageURL);
			editor.putString("metadata", captionStr);
			editor.commit();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
