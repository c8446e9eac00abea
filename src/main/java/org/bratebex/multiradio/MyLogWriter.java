/*
 * Discards every log entry passed to it, because write has an empty body.
 */
package org.bratebex.multiradio;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class MyLogWriter extends LogWriter
{
    @Override
    public void write(LogEntry entry)
    {
    }

}
