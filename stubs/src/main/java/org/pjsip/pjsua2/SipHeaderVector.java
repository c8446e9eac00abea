// Stand-in for the pjsua2 SIP library (no native code): a list of SIP headers.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class SipHeaderVector {
    private final List<SipHeader> items = new ArrayList<SipHeader>();

    public void add(SipHeader header) {
        items.add(header);
    }

    public int size() {
        return items.size();
    }

    public SipHeader get(int i) {
        return items.get(i);
    }
}
