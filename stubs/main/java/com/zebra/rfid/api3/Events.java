package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the RFID API3 SDK's event hub of a reader: its listeners, the notifications
// they asked for, and the sending of read and status notifications.
public class Events {
    private final List<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();
    volatile boolean handheldEvent, tagReadEvent, attachTagData, readerDisconnectEvent;

    public void addEventsListener(RfidEventsListener listener) { listeners.add(listener); }

    public void removeEventsListener(RfidEventsListener listener) { listeners.remove(listener); }

    public void setHandheldEvent(boolean enable) { handheldEvent = enable; }

    public void setTagReadEvent(boolean enable) { tagReadEvent = enable; }

    public void setAttachTagDataWithReadEvent(boolean enable) { attachTagData = enable; }

    public void setReaderDisconnectEvent(boolean enable) { readerDisconnectEvent = enable; }

    /** Tells the read listeners that tags wait to be fetched. */
    public void notifyReadEventSchedule() {
        if (tagReadEvent) for (RfidEventsListener listener : listeners) listener.eventReadNotify(new RfidReadEvents());
    }

    void notifyStatus(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent) {
        RfidStatusEvents event = new RfidStatusEvents(type, handheldEvent);
        for (RfidEventsListener listener : listeners) listener.eventStatusNotify(event);
    }
}
