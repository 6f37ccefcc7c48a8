package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's per-antenna singulation entry of the host-side state.
public class SingulationControlInfo {
    boolean readerDefaults;
    Antennas.SingulationControl singulationControl;
}
