package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's fields a tag report carries.
public enum TAG_FIELD { PEAK_RSSI }
