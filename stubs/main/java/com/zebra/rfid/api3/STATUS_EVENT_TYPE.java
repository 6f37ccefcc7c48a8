package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's reader status event types.
public enum STATUS_EVENT_TYPE { HANDHELD_TRIGGER_EVENT, DISCONNECTION_EVENT }
