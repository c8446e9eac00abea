// Stand-in for the pjsua2 SIP library (no native code): the ICE setting is stored and not used
// (there is no network path to negotiate).
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;

    public void setIceEnabled(boolean enabled) {
        iceEnabled = enabled;
    }
}
