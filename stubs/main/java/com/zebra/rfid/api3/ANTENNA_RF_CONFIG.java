package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's RF settings of one antenna.
public class ANTENNA_RF_CONFIG {
    public ANTENNA_STOP_TRIGGER antennaStopTrigger;
    public int transmitPowerIndex;
    public ENVIRONMENT_MODE environment_mode;
    public long rfModeTableIndex;
    public long tari;

    public void setTransmitPowerIndex(int transmitPowerIndex) { this.transmitPowerIndex = transmitPowerIndex; }

    public void setrfModeTableIndex(long rfModeTableIndex) { this.rfModeTableIndex = rfModeTableIndex; }

    public void setTari(long tari) { this.tari = tari; }
}
