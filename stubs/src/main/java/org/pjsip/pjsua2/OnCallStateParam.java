// Stand-in for the pjsua2 SIP library (no native code): what Call.makeCall and Call.hangup pass to
// onCallState.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
