/*
 * A pjsua2 Call whose callbacks mostly print to standard output. onCallState forwards to
 * MyApp.observer. onInstantMessage pulls a CSeq number out of the message's info text and, on the
 * UI thread, shows or hangs up the on-air display on MainActivity. onCallMediaState connects each
 * active or remotely held audio stream both ways between the call and the sound devices. It keeps
 * the last stream in the static am.
 */
package org.bratebex.multiradio;

import android.os.Handler;
import android.widget.Toast;

import java.util.Objects;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallMediaTransportStateParam;
import org.pjsip.pjsua2.OnCallRedirectedParam;
import org.pjsip.pjsua2.OnCallReplaceRequestParam;
import org.pjsip.pjsua2.OnCallReplacedParam;
import org.pjsip.pjsua2.OnCallRxOfferParam;
import org.pjsip.pjsua2.OnCallSdpCreatedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTransferRequestParam;
import org.pjsip.pjsua2.OnCallTransferStatusParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnCreateMediaTransportParam;
import org.pjsip.pjsua2.OnDtmfDigitParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnStreamCreatedParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;
import org.pjsip.pjsua2.StreamInfo;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_redirect_op;
import org.pjsip.pjsua2.pjsua_call_media_status;

class MyCall extends Call {

    /**
     * These are static, so every call shares them. am is overwritten each time a call's media
     * becomes active.
     */
    public static CallInfo callInfo;
    public static StreamInfo info;
    public static AudioMedia am;
    MyCall(MyAccount acc, int call_id)
    {
        super(acc, call_id);
    }

    @Override
    public void onCallState(final OnCallStateParam prm) {
        MyApp.observer.notifyCallState(this);
    }

    @Override
    public void onDtmfDigit(OnDtmfDigitParam prm) {
        System.out.println("DTMF : " + prm.getDigit());
    }

    @Override
    public void onCallTsxState(OnCallTsxStateParam prm) {
        System.out.println("Tsx state :" + prm.hashCode());
    }

    @Override
    public void onCallTransferStatus(OnCallTransferStatusParam prm) {
        System.out.println("Transfer status : ");
    }

    @Override
    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
        // An outgoing offer has no remote SDP yet, so the session may be null (hash 0).
        System.out.println("Call sdp : " + Objects.hashCode(prm.getRemSdp().getPjSdpSession()));
    }

    @Override
    public void onStreamCreated(OnStreamCreatedParam prm) {
        System.out.println("stream created : " + prm.getStreamIdx());
    }

    @Override
    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
        System.out.println("stream destroyed : " + prm.getStreamIdx());
    }

    @Override
    public void onCallTransferRequest(OnCallTransferRequestParam prm) {
        System.out.println("call transfer : ");
    }

    @Override
    public void onCallReplaceRequest(OnCallReplaceRequestParam prm) {
        System.out.println("call replace : ");
    }

    @Override
    public void onCallReplaced(OnCallReplacedParam prm) {
        System.out.println("call replaced: " + prm.getNewCallId());
    }

    @Override
    public void onCallRxOffer(OnCallRxOfferParam prm) {
        System.out.println("call rx: " + prm.getStatusCode());
    }

    /**
     * Parses the CSeq from the info text. In "MESSAGE cseq=105 (rdata)", "cseq=" is found at index
     * 8 and "(" at index 17, so the substring from 13 to 17 is "105 ", which is later trimmed to
     * 105. Only the first "(" counts, so a "(" before "cseq=" leaves cseqText as "0".
     */
    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        System.out.println("instant message: ");
        String t = prm.getRdata().getInfo();

        String cseqText = "0";
        if(t !=null && !t.isEmpty())
        {
            int index = t.lastIndexOf("cseq=");
            int lastIndex = t.indexOf("(");
            // If either marker is missing or out of order, cseqText stays "0" and no action follows. A
            // "cseq=" at position 0 is also ignored.
            if(index > 0  && lastIndex >= index + 5)
            {
                cseqText = t.substring(index+5, lastIndex);
            }
        }

        final  String cseq = cseqText;

        // Without a player screen the message is dropped.
        if(MainActivity.main!=null) {
            MainActivity.main.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The Handler is created on the UI thread, so it posts to the main looper. The
                    // 10 ms delay runs the action after the current UI work.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 105 shows the on-air display, 106 hangs it up, and other
                                // numbers, including the default 0, do nothing. Non-numeric text
                                // throws NumberFormatException, which is shown as a toast.
                                int seq = Integer.parseInt(cseq.trim());
                                if (seq == 105) {
                                    MainActivity.main.displayOnAir(null);
                                }else if(seq == 106) {
                                    MainActivity.main.hangupOnAir(null);
                                }
                            }catch (Exception e){
                                Toast.makeText(MainActivity.main, "Error: "+ e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                        }
                    }, 10);
                }
            });
        }
    }

    @Override
    public void onTypingIndication(OnTypingIndicationParam prm) {
        System.out.println("typing indication: ");
    }

    @Override
    public pjsip_redirect_op onCallRedirected(OnCallRedirectedParam prm) {
        System.out.println("call redirected: ");

        // The redirect is not followed.
        return pjsip_redirect_op.PJSIP_REDIRECT_STOP;
    }

    @Override
    public void onCallMediaTransportState(OnCallMediaTransportStateParam prm) {
        System.out.println("call media transport state: " + prm.getSipErrorCode());
    }

    @Override
    public void onCallMediaEvent(OnCallMediaEventParam prm) {
        System.out.println("call media event: ");
    }

    @Override
    public void onCreateMediaTransport(OnCreateMediaTransportParam prm) {
        System.out.println("call media transport: ");
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        System.out.println("call media state: " + prm.hashCode());

        // Connect the call to sound device
        CallInfo ci=null;
        // If the call info cannot be read, the method returns before connecting any media.
        try {
            ci = getInfo();
            TimeVal tv = new TimeVal();
            // Sets 86400 seconds (24 hours) as the connect duration on ci. ci is read only for its
            // media list afterwards.
            tv.setSec(86400);
            ci.setConnectDuration(tv);
        }
        catch (Exception e) {
            return;
        }
        CallMediaInfoVector cmiv = ci.getMedia();
        // Only audio media that are active or on remote hold are connected. Video and inactive
        // streams are skipped.
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() ==
                            pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() ==
                                    pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {

                try {
                    Media m = getMedia(i);
                    am =  AudioMedia.typecastFromMedia(m);
                    // adjustTxLevel takes a multiplier, where 1 leaves the level unchanged, so 5
                    // raises the level sent to the devices.
                    am.adjustTxLevel(5);
                    // Capture goes into the call and the call goes to playback, which gives
                    // two-way audio. A failure on any stream is reported and the loop moves on to
                    // the next one.
                    MyApp.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(MyApp.ep.audDevManager().getPlaybackDevMedia());
                }catch (final Exception e){
                    // This callback runs on a library thread without a looper, so the toast is
                    // shown on the UI thread.
                    MainActivity.main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.main,
                                    "ERROR IN CALL STATE: "+e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
}
