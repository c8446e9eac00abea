// Stand-in for the pjsua2 SIP library (no native code): the SIP status code the stand-in Account
// reports on registration.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_OK(200);

    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
