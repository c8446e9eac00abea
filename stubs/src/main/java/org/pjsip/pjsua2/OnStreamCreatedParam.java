// Stand-in for the pjsua2 SIP library (no native code): never delivered here (no media streams);
// exists for Call.onStreamCreated.
package org.pjsip.pjsua2;

public class OnStreamCreatedParam {
    private long streamIdx;

    public long getStreamIdx() {
        return streamIdx;
    }
}
