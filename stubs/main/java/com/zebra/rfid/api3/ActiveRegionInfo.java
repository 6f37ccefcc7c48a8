package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's active region info (only declared as a field type).
public class ActiveRegionInfo {}
