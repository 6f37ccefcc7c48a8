package com.zebra.rfid.api3.common;

// Stand-in for the RFID API3 SDK's common ANTENNA_EVENT_TYPE (only declared as a field type).
public class ANTENNA_EVENT_TYPE {}
