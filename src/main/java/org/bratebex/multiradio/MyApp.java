package org.bratebex.multiradio;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Holds the pjsua2 library for the app: the endpoint, the observer that receives its events and
 * the accounts. ep and observer are static because MyCall and MyAccount reach them through the
 * class.
 */
class MyApp {

    static Endpoint ep;
    static MyAppObserver observer;
    ArrayList<MyAccount> accList = new ArrayList<MyAccount>();

    // Library log level: 4 is detailed, 0 is silent.
    private static final int LOG_LEVEL = 4;

    // Kept in a field so the writer stays alive as long as the library may call it.
    private MyLogWriter logWriter;

    /**
     * Stores the observer, then creates, initializes and starts the library with one UDP
     * transport. appDir is not used: nothing is saved to disk. On failure the error is printed
     * and ep stays null.
     */
    void init(MyAppObserver obs, String appDir) {
        observer = obs;

        Endpoint endpoint = new Endpoint();
        try {
            endpoint.libCreate();

            EpConfig epConfig = new EpConfig();
            logWriter = new MyLogWriter();
            epConfig.getLogConfig().setWriter(logWriter);
            epConfig.getLogConfig().setLevel(LOG_LEVEL);
            endpoint.libInit(epConfig);

            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
                    new TransportConfig());

            endpoint.libStart();
        } catch (Exception e) {
            e.printStackTrace();
            endpoint.libDestroy();
            return;
        }

        ep = endpoint;
    }

    /**
     * Creates and registers an account. Returns null when the library refuses it; the account is
     * then not kept.
     */
    MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        accList.add(acc);
        return acc;
    }

    /**
     * Frees every account, then shuts the library down.
     */
    void deinit() {
        for (MyAccount acc : accList) {
            acc.delete();
        }
        accList.clear();

        if (ep != null) {
            ep.libDestroy();
            ep = null;
        }
    }
}
