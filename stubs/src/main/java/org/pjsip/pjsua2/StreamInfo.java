// Stand-in for the pjsua2 SIP library (no native code): the type of a stream description; the
// stand-in has no streams to describe.
package org.pjsip.pjsua2;

public class StreamInfo {
}
