// Stand-in for the pjsua2 SIP library (no native code): media states; a stand-in call's audio is
// always ACTIVE while the call is.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_ACTIVE,
    PJSUA_CALL_MEDIA_REMOTE_HOLD
}
