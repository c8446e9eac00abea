// Stand-in for the pjsua2 SIP library (no native code): never delivered here; exists for
// Call.onCallTransferStatus.
package org.pjsip.pjsua2;

public class OnCallTransferStatusParam {
}
