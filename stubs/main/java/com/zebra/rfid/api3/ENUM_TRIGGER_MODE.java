package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's mode of the sled's handheld trigger.
public enum ENUM_TRIGGER_MODE { RFID_MODE }
