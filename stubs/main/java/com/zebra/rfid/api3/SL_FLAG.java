package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's Gen2 SL flag settings.
public enum SL_FLAG { SL_ALL }
