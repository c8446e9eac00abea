// Stand-in for the pjsua2 SIP library (no native code): never delivered here (no media transport);
// exists for Call.onCallMediaTransportState.
package org.pjsip.pjsua2;

public class OnCallMediaTransportStateParam {
    private int sipErrorCode;

    public int getSipErrorCode() {
        return sipErrorCode;
    }
}
