// Stand-in for the pjsua2 SIP library (no native code): a snapshot of a stand-in call's state and
// media.
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final CallMediaInfoVector media;
    private TimeVal connectDuration;

    CallInfo(pjsip_inv_state state, CallMediaInfoVector media) {
        this.state = state;
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    /** Changes only this snapshot, as in the real library. */
    public void setConnectDuration(TimeVal connectDuration) {
        this.connectDuration = connectDuration;
    }
}
