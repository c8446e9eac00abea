package org.bratebex.multiradio;

import android.os.Handler;

/**
 * Holds the handler of a call screen, which PJSUAService forwards call states to. The app has no
 * call screen, so handler_ stays null and nothing is forwarded.
 */
class CallActivity {

    static Handler handler_;
}
