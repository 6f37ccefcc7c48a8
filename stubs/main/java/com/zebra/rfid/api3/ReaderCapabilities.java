package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's reader capabilities, holding the values of a one-antenna
// sled; the reader sets the power table (dBm x 10) from its sled.
public class ReaderCapabilities {
    int m_nNumAntennaSupported = 1;
    int m_nMaxNumPreFilters = 32;
    int m_nMaxNumOperationsInAccessSequence = 32;
    boolean m_bIsTagInventoryStateAwareSingulationSupported = true;
    int[] transmitPowerLevelValues;

    public int getNumAntennaSupported() { return m_nNumAntennaSupported; }

    public int getMaxNumOperationsInAccessSequence() { return m_nMaxNumOperationsInAccessSequence; }

    public boolean isTagInventoryStateAwareSingulationSupported() { return m_bIsTagInventoryStateAwareSingulationSupported; }

    public int[] getTransmitPowerLevelValues() { return transmitPowerLevelValues; }
}
