package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's handheld trigger type (only declared as a field type).
public class HANDHELD_TRIGGER_TYPE {}
