/*
 * Base for emulated-card logic. Subclasses answer each command in process and may call
 * notifyExchangedAPDU to inform registered APDU listeners. The activation hooks do nothing by
 * default.
 */
package net.sf.scuba.smartcards;

import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;

public abstract class CardEmulationListener implements EventListener {

    private final Collection<APDUListener> apduListeners;

    public CardEmulationListener() {
        this.apduListeners = new HashSet<APDUListener>();
    }

    public void addAPDUListener(APDUListener listener) {
        // Null is ignored, and the HashSet stores a listener only once, however many times it is
        // added.
        if (listener != null) {
            apduListeners.add(listener);
        }
    }
    public void removeAPDUListener(APDUListener listener) {
        apduListeners.remove(listener);
    }

    public Collection<APDUListener> getAPDUListeners() {
        // The view is read-only but reflects later adds and removes.
        return Collections.unmodifiableCollection(apduListeners);
    }

    protected void notifyExchangedAPDU(APDUEvent event) {
        for (APDUListener listener : apduListeners) {
            listener.exchangedAPDU(event);
        }
    }

    public abstract ResponseAPDU process(CommandAPDU capdu);

    public void onActivated() { }

    public void onDeactivated() { }
}
