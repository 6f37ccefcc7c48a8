package com.zebra.rfid.api3;

import com.zebra.rfid.sled.Rfd40Sled;

// Stand-in for the RFID API3 SDK's paired device entry: the sled's name and its reader.
public class ReaderDevice {
    private final String name;
    private final RFIDReader reader;

    ReaderDevice(Rfd40Sled sled) {
        name = sled.name;
        reader = new RFIDReader(sled);
    }

    public String getName() { return name; }

    public RFIDReader getRFIDReader() { return reader; }
}
