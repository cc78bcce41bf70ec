package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

/**
 * Applies the saved "signalling solution": the index of the operator's signalling protocol (its
 * list of switch addresses) to use.
 */
public class ConnectionHelper {

    /**
     * Does nothing until operator settings are loaded. An out-of-range index selects the first
     * protocol, and the switch is resolved again only when a provider exists.
     */
    public static void applySigSol(int sigSol) {
        StunInfo info = SIPProvider.getStunInfo();
        if (info == null) {
            return;
        }
        info.setCurrentSignalingProtocol(sigSol);
        SIPProvider provider = SIPProvider.current();
        if (provider != null) {
            provider.resolveSwitch();
        }
    }
}
