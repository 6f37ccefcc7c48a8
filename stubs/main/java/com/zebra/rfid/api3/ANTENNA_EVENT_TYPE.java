package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's antenna event type (only declared as a field type).
public class ANTENNA_EVENT_TYPE {}
