// Stand-in for the pjsua2 SIP library (no native code): the library lifecycle is only checked for
// order (create, init, start); no SIP stack, transport socket or sound device is set up.
package org.pjsip.pjsua2;

public class Endpoint {
    private final AudDevManager audDevManager = new AudDevManager();
    private boolean created;
    private boolean initialized;

    public void libCreate() throws Exception {
        if (created)
            throw new Exception("libCreate: library already created");
        created = true;
    }

    public void libInit(EpConfig cfg) throws Exception {
        if (!created)
            throw new Exception("libInit: libCreate was not called");
        initialized = true;
    }

    /** Returns a transport id; nothing listens on it. */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (!initialized)
            throw new Exception("transportCreate: libInit was not called");
        return 0;
    }

    public void libStart() throws Exception {
        if (!initialized)
            throw new Exception("libStart: libInit was not called");
    }

    public void libDestroy() {
        created = false;
        initialized = false;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }
}
