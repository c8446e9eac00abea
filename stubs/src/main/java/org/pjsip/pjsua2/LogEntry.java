// Stand-in for the pjsua2 SIP library (no native code): the type of a log line; the stand-in
// library writes none.
package org.pjsip.pjsua2;

public class LogEntry {
}
