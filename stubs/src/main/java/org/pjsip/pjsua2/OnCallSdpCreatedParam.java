// Stand-in for the pjsua2 SIP library (no native code): never delivered here (no SDP); exists for
// Call.onCallSdpCreated.
package org.pjsip.pjsua2;

public class OnCallSdpCreatedParam {
    private final SdpSession remSdp = new SdpSession();

    public SdpSession getRemSdp() {
        return remSdp;
    }
}
