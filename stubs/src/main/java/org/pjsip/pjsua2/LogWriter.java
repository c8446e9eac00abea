// Stand-in for the pjsua2 SIP library (no native code): the type of the app's log sink; the
// stand-in library never calls it.
package org.pjsip.pjsua2;

public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
