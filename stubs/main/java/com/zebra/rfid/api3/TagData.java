package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's report of one tag read: its EPC and peak RSSI in dBm.
public class TagData {
    String tagID;
    short peakRSSI;

    public TagData() {}

    TagData(String tagID, short peakRSSI) { this.tagID = tagID; this.peakRSSI = peakRSSI; }

    public String getTagID() { return tagID; }

    public short getPeakRSSI() { return peakRSSI; }
}
