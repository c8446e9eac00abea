/*
 * Connects pjsua2 callbacks to the app. MyApp.addAcc builds the account from a config, which is
 * kept in cfg, and the library then calls the two overrides as registration and calls happen.
 */
package org.bratebex.multiradio;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * pjsua2 account. Registration results and incoming calls go to MyApp.observer; without an
 * observer they are dropped.
 */
class MyAccount extends Account {

    AccountConfig cfg;

    MyAccount(AccountConfig config)
    {
        super();
        cfg = config;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        if (MyApp.observer != null) {
            MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        // The call object is built before the observer check, so it exists even when no observer
        // takes it.
        MyCall call = new MyCall(this, prm.getCallId());
        if (MyApp.observer != null) {
            MyApp.observer.notifyIncomingCall(call);
        }
    }
}
