package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's pair of inventory start and stop triggers.
public class TriggerInfo {
    public StartTrigger StartTrigger = new StartTrigger();
    public StopTrigger StopTrigger = new StopTrigger();
}
