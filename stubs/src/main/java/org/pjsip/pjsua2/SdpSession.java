// Stand-in for the pjsua2 SIP library (no native code): an SDP body; the stand-in negotiates no
// SDP.
package org.pjsip.pjsua2;

public class SdpSession {
    private final Object pjSdpSession = new Object();

    /** A placeholder for the native session handle. */
    public Object getPjSdpSession() {
        return pjSdpSession;
    }
}
