package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's GPI trigger: the port, its signal and debounce time.
public class GPITrigger {
    public enum GPI_SIGNAL { GPI_SIGNAL_HIGH, GPI_SIGNAL_LOW }

    public GPI_SIGNAL gpi_signal;
    public int debounceTime;
    public int portNumber;

    public void setGpi_signal(GPI_SIGNAL gpi_signal) { this.gpi_signal = gpi_signal; }

    public void setDebounceTime(int debounceTime) { this.debounceTime = debounceTime; }

    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
}
