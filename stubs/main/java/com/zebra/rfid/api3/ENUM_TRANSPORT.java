package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's transport a reader is reached over.
public enum ENUM_TRANSPORT { BLUETOOTH }
