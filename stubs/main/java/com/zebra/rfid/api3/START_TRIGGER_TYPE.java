package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's inventory start trigger types.
public enum START_TRIGGER_TYPE { START_TRIGGER_TYPE_IMMEDIATE }
