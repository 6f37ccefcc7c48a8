package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's handheld trigger events.
public enum HANDHELD_TRIGGER_EVENT_TYPE { HANDHELD_TRIGGER_PRESSED, HANDHELD_TRIGGER_RELEASED }
