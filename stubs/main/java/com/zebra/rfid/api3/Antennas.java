package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's antenna settings of a reader (found by its handle), kept in
// its host-side state (RfidGlobalData); the sled takes antenna 1's transmit power.
public class Antennas {
    private final int readerHandle;

    /**
     * numAntennas is ignored; each call finds the reader's RfidGlobalData through its handle.
     */
    public Antennas(int readerHandle, int numAntennas) { this.readerHandle = readerHandle; }

    private RfidGlobalData data() { return API3Wrapper.reader(readerHandle).globalData; }

    public static class SingulationControl {
        private SESSION session = SESSION.SESSION_S0;
        private short tagPopulation;
        private short tagTransitTime;
        public Action Action = new Action();

        public static class Action {
            private INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
            private boolean stateAware;
            private SL_FLAG slFlag = SL_FLAG.SL_ALL;

            public INVENTORY_STATE getInventoryState() { return inventoryState; }

            public void setInventoryState(INVENTORY_STATE inventoryState) { this.inventoryState = inventoryState; }

            public boolean isPerformStateAwareSingulationActionSet() { return stateAware; }

            public void setPerformStateAwareSingulationAction(boolean stateAware) { this.stateAware = stateAware; }

            public SL_FLAG getSLFlag() { return slFlag; }

            public void setSLFlag(SL_FLAG slFlag) { this.slFlag = slFlag; }
        }

        public SESSION getSession() { return session; }

        public void setSession(SESSION session) { this.session = session; }

        public short getTagPopulation() { return tagPopulation; }

        public void setTagPopulation(short tagPopulation) { this.tagPopulation = tagPopulation; }

        public short getTagTransitTime() { return tagTransitTime; }

        public void setTagTransitTime(short tagTransitTime) { this.tagTransitTime = tagTransitTime; }
    }

    public SingulationControl getSingulationControl(int antennaID) throws InvalidUsageException, OperationFailureException {
        SingulationControl singulationControl = new SingulationControl();
        ProcessErrorCode.check(readerHandle, "GetSingulationControl", data().getSingulationControl((short) antennaID, singulationControl));
        return singulationControl;
    }

    public void setSingulationControl(int antennaID, SingulationControl singulationControl) throws InvalidUsageException, OperationFailureException {
        ProcessErrorCode.check(readerHandle, "SetSingulationControl", data().setSingulationControl((short) antennaID, singulationControl));
    }

    public ANTENNA_RF_CONFIG getAntennaRfConfig(int antennaID) throws InvalidUsageException, OperationFailureException {
        RfidGlobalData data = data();
        ProcessErrorCode.check(readerHandle, "GetAntennaRfConfig", data.GetAntennaRfConfig((short) antennaID, new ANTENNA_RF_CONFIG()));
        // The result is the config object held in RfidGlobalData, not the one passed to
        // GetAntennaRfConfig.
        return data.rfidGlobalDataAntennaRFConfig;
    }

    public void setAntennaRfConfig(int antennaID, ANTENNA_RF_CONFIG config) throws InvalidUsageException, OperationFailureException {
        ProcessErrorCode.check(readerHandle, "SetAntennaRfConfig", data().AddAntennaRfConfig((short) antennaID, config));
        // Only antenna 1's transmit power also reaches the sled; other antenna IDs change
        // RfidGlobalData alone.
        if (antennaID == 1) API3Wrapper.reader(readerHandle).sled.powerIndex = config.transmitPowerIndex;
    }
}
