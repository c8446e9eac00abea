// Stand-in for the pjsua2 SIP library (no native code): account settings are stored; only the id
// URI is read (by Account.create).
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri;
    private final AccountCallConfig callConfig = new AccountCallConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public String getIdUri() {
        return idUri;
    }

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountCallConfig getCallConfig() {
        return callConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }
}
