package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's status notification: its type and, for the handheld
// trigger, whether it was pressed or released.
public class RfidStatusEvents {
    public final StatusEventData StatusEventData = new StatusEventData();

    RfidStatusEvents(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent) {
        StatusEventData.statusEventType = type;
        StatusEventData.HandheldTriggerEventData.handheldEvent = handheldEvent;
    }

    public static class StatusEventData {
        public STATUS_EVENT_TYPE statusEventType;
        public final HandheldTriggerEventData HandheldTriggerEventData = new HandheldTriggerEventData();
    }

    public static class HandheldTriggerEventData {
        public HANDHELD_TRIGGER_EVENT_TYPE handheldEvent;
    }
}
