// Stand-in for the pjsua2 SIP library (no native code): never delivered here; exists for
// Call.onCallReplaced.
package org.pjsip.pjsua2;

public class OnCallReplacedParam {
    private int newCallId = -1;

    public int getNewCallId() {
        return newCallId;
    }
}
