// Stand-in for the pjsua2 SIP library (no native code): the base type of a call's media.
package org.pjsip.pjsua2;

public class Media {
}
