// Stand-in for the pjsua2 SIP library (no native code): never delivered here (no media streams);
// exists for Call.onStreamDestroyed.
package org.pjsip.pjsua2;

public class OnStreamDestroyedParam {
    private long streamIdx;

    public long getStreamIdx() {
        return streamIdx;
    }
}
