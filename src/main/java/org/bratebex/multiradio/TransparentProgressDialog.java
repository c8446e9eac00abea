/*
 * Covers the screen with a bare spinner while work runs. Callers must dismiss it themselves,
 * because back presses and outside taps cannot.
 */
package org.bratebex.multiradio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner on a see-through, untitled dialog.
 */
public class TransparentProgressDialog extends Dialog {

	public TransparentProgressDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView at the end of the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
