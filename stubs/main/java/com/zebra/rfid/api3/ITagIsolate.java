package com.zebra.rfid.api3;

import android.content.Context;

// Stand-in for the RFID API3 SDK's tag isolation interface.
public interface ITagIsolate {
    void perform(Context context, String tagId) throws InvalidUsageException, OperationFailureException;

    void stop() throws InvalidUsageException, OperationFailureException;

    boolean isTagIsolatePerforming();

    boolean peekTags();

    TagIsolateInfo getTagIsolateInfo();

    void setEventsObj(Events events);
}
