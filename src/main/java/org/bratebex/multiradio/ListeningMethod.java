/*
 * Asks how to listen and returns the choice to the calling activity as RESULT_OK with a boolean
 * "result" extra: true from listenViaVoice, false from switchToData. Leaving by the back key gives
 * RESULT_CANCELED with no extra.
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ListeningMethod extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening_method);
    }

    public void listenViaVoice(View view) {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("result", true);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    public void switchToData(View view) {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("result", false);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
