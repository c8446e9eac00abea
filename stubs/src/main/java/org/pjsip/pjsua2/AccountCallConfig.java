// Stand-in for the pjsua2 SIP library (no native code): session timer settings are stored and not
// used (stand-in calls never expire).
package org.pjsip.pjsua2;

public class AccountCallConfig {
    private long timerMinSESec;
    private long timerSessExpiresSec;

    public void setTimerMinSESec(long sec) {
        timerMinSESec = sec;
    }

    public void setTimerSessExpiresSec(long sec) {
        timerSessExpiresSec = sec;
    }
}
