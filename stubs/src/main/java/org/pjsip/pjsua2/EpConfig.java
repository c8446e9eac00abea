// Stand-in for the pjsua2 SIP library (no native code): endpoint settings; only the log settings
// are kept.
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
