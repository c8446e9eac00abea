/*
 * The callbacks through which the SIP layer reports registration, incoming calls, call state and
 * buddy state. MyCall forwards its state changes through MyApp.observer.
 */
package org.bratebex.multiradio;

import org.pjsip.pjsua2.pjsip_status_code;

interface MyAppObserver
{
    void notifyRegState(pjsip_status_code code, String reason, int expiration);
    void notifyIncomingCall(MyCall call);
    void notifyCallState(MyCall call);
    void notifyBuddyState(MyBuddy buddy);
}
