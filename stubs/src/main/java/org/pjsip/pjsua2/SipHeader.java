// Stand-in for the pjsua2 SIP library (no native code): one SIP header, name and value.
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName;
    private String hValue;

    public String getHName() {
        return hName;
    }

    public void setHName(String hName) {
        this.hName = hName;
    }

    public String getHValue() {
        return hValue;
    }

    public void setHValue(String hValue) {
        this.hValue = hValue;
    }
}
