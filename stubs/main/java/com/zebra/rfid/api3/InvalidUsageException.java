package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's exception for a call with wrong arguments.
public class InvalidUsageException extends Exception {
    public final String info;

    public InvalidUsageException(String info) { super(info); this.info = info; }
}
