package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's reader duty cycles.
public enum ENUM_DUTY_CYCLE { MAX }
