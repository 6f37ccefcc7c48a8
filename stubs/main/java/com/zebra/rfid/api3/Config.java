package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's reader configuration: trigger mode, start and stop triggers
// (kept in the reader's host-side state) and the antennas.
public class Config {
    public final Antennas Antennas;
    private final RFIDReader reader;
    ENUM_TRIGGER_MODE triggerMode;

    Config(RFIDReader reader) {
        this.reader = reader;
        Antennas = new Antennas(reader.handle, 1);
    }

    public void setTriggerMode(ENUM_TRIGGER_MODE triggerMode, boolean sendToReader) { this.triggerMode = triggerMode; }

    public void setStartTrigger(StartTrigger startTrigger) { reader.globalData.getTriggerInfo().StartTrigger = startTrigger; }

    public void setStopTrigger(StopTrigger stopTrigger) { reader.globalData.getTriggerInfo().StopTrigger = stopTrigger; }
}
