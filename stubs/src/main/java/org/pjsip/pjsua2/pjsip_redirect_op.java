// Stand-in for the pjsua2 SIP library (no native code): the answer to a redirect; no call is ever
// redirected here.
package org.pjsip.pjsua2;

public enum pjsip_redirect_op {
    PJSIP_REDIRECT_STOP
}
