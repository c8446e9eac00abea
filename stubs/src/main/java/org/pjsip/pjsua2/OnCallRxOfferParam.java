// Stand-in for the pjsua2 SIP library (no native code): never delivered here (no offers arrive);
// exists for Call.onCallRxOffer.
package org.pjsip.pjsua2;

public class OnCallRxOfferParam {
    private pjsip_status_code statusCode = pjsip_status_code.PJSIP_SC_OK;

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }
}
