// Stand-in for the pjsua2 SIP library (no native code): an audio port that carries no sound; it
// only remembers the transmit level set on it (getTxLevel) so tests can read it.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    private float txLevel = 1.0f;

    /** Returns the same object when it is audio media, else null. */
    public static AudioMedia typecastFromMedia(Media media) {
        return (media instanceof AudioMedia) ? (AudioMedia) media : null;
    }

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    /** Stand-in accessor: the level last given to adjustTxLevel (1.0 until then). */
    public float getTxLevel() {
        return txLevel;
    }

    /** No sound flows here, so connecting ports changes nothing. */
    public void startTransmit(AudioMedia sink) {
    }
}
