// Stand-in for the pjsua2 SIP library (no native code): transport settings; the stand-in opens no
// socket, so there is nothing to set.
package org.pjsip.pjsua2;

public class TransportConfig {
}
