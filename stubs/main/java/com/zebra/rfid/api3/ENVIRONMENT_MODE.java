package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's RF environment modes.
public enum ENVIRONMENT_MODE { LOW_INTERFERENCE, HIGH_INTERFERENCE, VERY_HIGH_INTERFERENCE, AUTO_DETECT, DEMO }
