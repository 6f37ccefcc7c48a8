package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's battery event data (only declared as a field type).
public class BATTERY_EVENT {}
