package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's mapping of result codes to exceptions.
class ProcessErrorCode {
    static void ThrowException(int readerHandle, String where, RFIDResults results, boolean log) throws InvalidUsageException, OperationFailureException {
        if (results == RFIDResults.RFID_API_PARAM_ERROR || results == RFIDResults.RFID_API_PARAM_OUT_OF_RANGE)
            throw new InvalidUsageException(where + ": " + results);
        throw new OperationFailureException(results, where);
    }

    /** Throws for any result other than success. */
    static void check(int readerHandle, String where, RFIDResults results) throws InvalidUsageException, OperationFailureException {
        if (results != RFIDResults.RFID_API_SUCCESS) ThrowException(readerHandle, where, results, true);
    }
}
