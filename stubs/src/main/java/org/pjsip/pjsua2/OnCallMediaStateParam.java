// Stand-in for the pjsua2 SIP library (no native code): what Call.makeCall passes to
// onCallMediaState.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
