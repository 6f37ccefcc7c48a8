package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's inventory start trigger.
public class StartTrigger {
    START_TRIGGER_TYPE triggerType;

    public void setTriggerType(START_TRIGGER_TYPE triggerType) { this.triggerType = triggerType; }
}
