package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's pre-filter actions, with their protocol values.
public enum FILTER_ACTION {
    FILTER_ACTION_DEFAULT(0), FILTER_ACTION_STATE_AWARE(1), FILTER_ACTION_STATE_UNAWARE(2);

    private final int value;

    FILTER_ACTION(int value) { this.value = value; }

    public int getValue() { return value; }
}
