package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's handheld trigger event data (only declared as a field type).
public class HANDHELD_TRIGGER_EVENT_DATA {}
