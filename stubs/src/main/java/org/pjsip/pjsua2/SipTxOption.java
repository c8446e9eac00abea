// Stand-in for the pjsua2 SIP library (no native code): extra SIP headers for an outgoing request;
// kept, never sent.
package org.pjsip.pjsua2;

public class SipTxOption {
    private SipHeaderVector headers = new SipHeaderVector();

    public SipHeaderVector getHeaders() {
        return headers;
    }

    public void setHeaders(SipHeaderVector headers) {
        this.headers = headers;
    }
}
