// Stand-in for the pjsua2 SIP library (no native code): the type of Account.onIncomingCall's
// argument; no incoming call ever arrives.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private int callId = -1;

    public int getCallId() {
        return callId;
    }
}
