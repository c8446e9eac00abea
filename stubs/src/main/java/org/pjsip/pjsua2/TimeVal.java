// Stand-in for the pjsua2 SIP library (no native code): a duration value; stored, not used.
package org.pjsip.pjsua2;

public class TimeVal {
    private int sec;

    public void setSec(int sec) {
        this.sec = sec;
    }
}
