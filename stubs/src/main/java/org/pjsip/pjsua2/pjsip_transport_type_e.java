// Stand-in for the pjsua2 SIP library (no native code): the transport type passed to
// Endpoint.transportCreate; no socket is opened.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP
}
