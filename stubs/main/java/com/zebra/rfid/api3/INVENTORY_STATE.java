package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's Gen2 inventory states.
public enum INVENTORY_STATE { INVENTORY_STATE_A }
