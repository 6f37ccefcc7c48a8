/*
 * Connects Android host card emulation callbacks to a CardEmulationListener that the subclass
 * supplies. The listener gets onActivated before the first APDU after each deactivation. A
 * RuntimeException from process is answered with a fixed two-byte status.
 */
package net.sf.scuba.smartcards;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * <code>HostApduService</code> implementation for use in JMRTD and/or SCUBA
 * on Android.
 */
public abstract class AndroidCardEmulationService extends HostApduService {

    private boolean activated;

    private CardEmulationListener listener;

    private CardEmulationListener listener() {
        // Fetched lazily and then cached, so getCardEmulationListener runs once unless it returns
        // null.
        if (listener == null) { listener = getCardEmulationListener(); }
        return listener;
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // The flag is cleared in onDeactivated, so the next command after that triggers activation
        // again.
        if (!activated) {
            activated = true;
            listener().onActivated();
        }
        try {
            return listener().process(new CommandAPDU(commandApdu)).getBytes();
        } catch (RuntimeException re) {
            return new ResponseAPDU(new byte[] {(byte) 0x6F, (byte) 0x00}).getBytes();
        }
    }

    @Override
    public void onDeactivated(int reason) {
        activated = false;
        listener().onDeactivated();
    }

    protected abstract CardEmulationListener getCardEmulationListener();
}
