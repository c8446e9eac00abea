// Stand-in for the pjsua2 SIP library (no native code): the media type of the one audio stream a
// stand-in call has.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO
}
