// Stand-in for the pjsua2 SIP library (no native code): never delivered here (no remote party sends
// DTMF); exists for Call.onDtmfDigit.
package org.pjsip.pjsua2;

public class OnDtmfDigitParam {
    private String digit = "";

    public String getDigit() {
        return digit;
    }
}
