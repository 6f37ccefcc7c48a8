package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's antenna stop trigger: its type, value and GPI trigger.
public class ANTENNA_STOP_TRIGGER {
    public ANTENNA_STOP_TRIGGER_TYPE stopTriggerType;
    public int stopTriggerValue;
    public GPITrigger gpiTrigger;
}
