package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's inventory stop trigger.
public class StopTrigger {
    STOP_TRIGGER_TYPE triggerType;

    public void setTriggerType(STOP_TRIGGER_TYPE triggerType) { this.triggerType = triggerType; }
}
