package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's exception for an operation the reader failed.
public class OperationFailureException extends Exception {
    public final RFIDResults results;
    public final String vendorMessage;

    public OperationFailureException(RFIDResults results, String vendorMessage) {
        super(results + " " + vendorMessage);
        this.results = results;
        this.vendorMessage = vendorMessage;
    }
}
