package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's tag confirmation interface.
public interface ITagConfirm {
    void perform(String tagId) throws InvalidUsageException, OperationFailureException;

    void perform(String tagId, String mask) throws InvalidUsageException, OperationFailureException;

    void stop() throws InvalidUsageException, OperationFailureException;

    boolean isTagConfirmPerforming();

    TagData[] getMaskedTags(TagData[] tags);
}
