package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's tag access: writing into the EPC bank of a tag in the
// sled's field, and the access sequence's operation type.
public class TagAccess {
    private final RFIDReader reader;

    public TagAccess() { this(null); }

    TagAccess(RFIDReader reader) { this.reader = reader; }

    public class WriteAccessParams {
        public long accessPassword;
        public MEMORY_BANK memoryBank;
        public int offset;
        public int writeRetries;
        String writeData;
        int writeDataLength;

        public void setWriteData(String writeData) { this.writeData = writeData; }

        public void setWriteDataLength(int words) { this.writeDataLength = words; }
    }

    public static class Sequence {
        public static class Operation {
            int m_nOperationIndex;
        }
    }

    /** Writes the words at offset (word 2 is the EPC's first) of the tag with that EPC. */
    public void writeWait(String tagID, WriteAccessParams params, Object antennaInfo, TagData tagData) throws InvalidUsageException, OperationFailureException {
        Integer rssi = reader.isConnected() ? reader.sled.field.get(tagID) : null;
        if (rssi == null) throw new OperationFailureException(RFIDResults.RFID_ACCESS_TAG_NOT_FOUND, "No tag " + tagID + " in the field");
        int from = (params.offset - 2) * 4, to = from + params.writeDataLength * 4;
        String epc = tagID.substring(0, from) + params.writeData.substring(0, to - from) + (to < tagID.length() ? tagID.substring(to) : "");
        reader.sled.field.remove(tagID);
        reader.sled.field.put(epc, rssi);
    }
}
