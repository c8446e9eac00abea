// Stand-in for the pjsua2 SIP library (no native code): log settings are stored; the stand-in
// library writes no log entries.
package org.pjsip.pjsua2;

public class LogConfig {
    private LogWriter writer;
    private long level;

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public void setLevel(long level) {
        this.level = level;
    }
}
