// Stand-in for the pjsua2 SIP library (no native code): there is no SIP server. makeCall to a
// non-empty URI is answered at once (CONFIRMED, one active audio media) and calls onCallState, then
// onCallMediaState, on the calling thread; hangup disconnects and calls onCallState. DTMF needs an
// active call and is recorded. The other callbacks exist only to be overridden; they are never
// called here. For tests: getDialedDtmf() and getLastCallOpParam().
package org.pjsip.pjsua2;

public class Call {
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private AudioMedia audioMedia;
    private final StringBuilder dialedDtmf = new StringBuilder();
    private CallOpParam lastCallOpParam;

    /** The stand-in keeps no call slots, so the account and id are not used. */
    public Call(Account acc, int callId) {
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (dstUri == null || dstUri.isEmpty())
            throw new Exception("makeCall: empty destination URI");
        if (isActive())
            throw new Exception("makeCall: a call is already active");
        lastCallOpParam = prm;
        dialedDtmf.setLength(0);
        audioMedia = new AudioMedia();
        state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        onCallState(new OnCallStateParam());
        onCallMediaState(new OnCallMediaStateParam());
    }

    public void hangup(CallOpParam prm) throws Exception {
        requireActive("hangup");
        end();
        onCallState(new OnCallStateParam());
    }

    public void dialDtmf(String digits) throws Exception {
        requireActive("dialDtmf");
        dialedDtmf.append(digits);
    }

    /** Only checks that the call is active; the media stays as it is. */
    public void setHold(CallOpParam prm) throws Exception {
        requireActive("setHold");
    }

    /** Only checks that the call is active; the media stays as it is. */
    public void reinvite(CallOpParam prm) throws Exception {
        requireActive("reinvite");
    }

    /** Ends an active call without callbacks, as freeing a live call does. */
    public void delete() {
        if (isActive())
            end();
    }

    public boolean isActive() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    }

    public CallInfo getInfo() {
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (isActive())
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        return new CallInfo(state, media);
    }

    /** The call's audio media at index 0 while the call is active, else null. */
    public Media getMedia(int medIdx) {
        return (medIdx == 0) ? audioMedia : null;
    }

    /** Stand-in accessor: the DTMF digits dialled since the last makeCall. */
    public String getDialedDtmf() {
        return dialedDtmf.toString();
    }

    /** Stand-in accessor: the CallOpParam of the last makeCall (null before any). */
    public CallOpParam getLastCallOpParam() {
        return lastCallOpParam;
    }

    private void requireActive(String what) throws Exception {
        if (!isActive())
            throw new Exception(what + ": no active call");
    }

    private void end() {
        state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        audioMedia = null;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onDtmfDigit(OnDtmfDigitParam prm) {
    }

    public void onCallTsxState(OnCallTsxStateParam prm) {
    }

    public void onCallTransferStatus(OnCallTransferStatusParam prm) {
    }

    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
    }

    public void onStreamCreated(OnStreamCreatedParam prm) {
    }

    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
    }

    public void onCallTransferRequest(OnCallTransferRequestParam prm) {
    }

    public void onCallReplaceRequest(OnCallReplaceRequestParam prm) {
    }

    public void onCallReplaced(OnCallReplacedParam prm) {
    }

    public void onCallRxOffer(OnCallRxOfferParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onTypingIndication(OnTypingIndicationParam prm) {
    }

    public pjsip_redirect_op onCallRedirected(OnCallRedirectedParam prm) {
        return pjsip_redirect_op.PJSIP_REDIRECT_STOP;
    }

    public void onCallMediaTransportState(OnCallMediaTransportStateParam prm) {
    }

    public void onCallMediaEvent(OnCallMediaEventParam prm) {
    }

    public void onCreateMediaTransport(OnCreateMediaTransportParam prm) {
    }
}
