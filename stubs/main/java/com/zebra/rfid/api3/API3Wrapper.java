package com.zebra.rfid.api3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the RFID API3 SDK's calls into a reader by its handle.
class API3Wrapper {
    private static final Map<Integer, RFIDReader> READERS = new ConcurrentHashMap<>();

    /**
     * Handles count up from 1 as readers are added, and READERS never shrinks, so each handle
     * stays unique.
     */
    static synchronized int add(RFIDReader reader) {
        int handle = READERS.size() + 1;
        READERS.put(handle, reader);
        return handle;
    }

    static RFIDReader reader(int readerHandle) { return READERS.get(readerHandle); }

    static void PurgeTags(int readerHandle) { reader(readerHandle).Actions.purgeTags(); }

    static RFIDResults PerformInventory(int readerHandle, Object postFilter, Object antennaInfo, Object triggerInfo) { return reader(readerHandle).performInventory(); }

    static RFIDResults StopInventory(int readerHandle) { return reader(readerHandle).stopInventory(); }

    static void GetTagStorageSettings(int readerHandle, TagStorageSettings settings) {
        settings.setTagFields(reader(readerHandle).globalData.GetTagStorageSettings().getTagFields());
    }
}
