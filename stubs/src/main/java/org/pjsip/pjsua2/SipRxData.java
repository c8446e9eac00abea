// Stand-in for the pjsua2 SIP library (no native code): a received SIP message, reduced to its info
// text (e.g. "Request msg MESSAGE/cseq=105 (rdata0x1)"), which a test sets.
package org.pjsip.pjsua2;

public class SipRxData {
    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
