// Stand-in for the pjsua2 SIP library (no native code): media counts and flags are stored, not used
// (a stand-in call always has one audio medium).
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount = 1;
    private long videoCount;
    private long flag;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }
}
