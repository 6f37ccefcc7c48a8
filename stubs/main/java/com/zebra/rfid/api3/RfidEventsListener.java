package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's listener of read and status notifications.
public interface RfidEventsListener {
    void eventReadNotify(RfidReadEvents e);

    void eventStatusNotify(RfidStatusEvents e);
}
