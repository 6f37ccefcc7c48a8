package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's Gen2 sessions.
public enum SESSION { SESSION_S0, SESSION_S1 }
