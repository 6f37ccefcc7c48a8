package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's inventory stop trigger types.
public enum STOP_TRIGGER_TYPE { STOP_TRIGGER_TYPE_IMMEDIATE }
