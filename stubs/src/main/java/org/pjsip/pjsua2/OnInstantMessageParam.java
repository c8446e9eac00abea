// Stand-in for the pjsua2 SIP library (no native code): an incoming SIP MESSAGE; nothing receives
// one here, so a test builds it and hands it to Call.onInstantMessage.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private SipRxData rdata;

    public SipRxData getRdata() {
        return rdata;
    }

    public void setRdata(SipRxData rdata) {
        this.rdata = rdata;
    }
}
