/*
 * Shows an off-air prompt with two actions. cancel just closes it. queue first asks
 * MainActivity.main to show its queue panel and then closes, so it needs MainActivity.main to be
 * set.
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class OffAirNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pause_gooffair);
    }

    public void cancel(View view){
        finish();
    }
    public void queue(View view){
        MainActivity.main.displayQueuePanel();
        finish();
    }
}
