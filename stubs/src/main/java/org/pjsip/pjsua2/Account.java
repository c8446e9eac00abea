// Stand-in for the pjsua2 SIP library (no native code): create registers at once, with no server:
// onRegState gets 200 "OK" and a positive expiration. No incoming call ever arrives.
package org.pjsip.pjsua2;

public class Account {
    /** Registration lifetime the stand-in reports, in seconds. */
    private static final int EXPIRATION = 300;

    public void create(AccountConfig cfg) throws Exception {
        if (cfg == null || cfg.getIdUri() == null || cfg.getIdUri().isEmpty())
            throw new Exception("create: account has no id URI");
        onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", EXPIRATION));
    }

    /** Nothing native to free. */
    public void delete() {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
