// Stand-in for the pjsua2 SIP library (no native code): call options; the stand-in Call keeps the
// one its last makeCall got, so a test can read the call settings and SIP headers.
package org.pjsip.pjsua2;

public class CallOpParam {
    private final CallSetting opt = new CallSetting();
    private SipTxOption txOption = new SipTxOption();

    public CallOpParam() {
    }

    /** The stand-in's call settings are always the defaults, so the flag changes nothing. */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public CallSetting getOpt() {
        return opt;
    }

    public SipTxOption getTxOption() {
        return txOption;
    }

    public void setTxOption(SipTxOption txOption) {
        this.txOption = txOption;
    }
}
