package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's reader actions: inventory, the tags read, tag access,
// pre-filters, and the reader's TagConfirm and TagIsolate.
public class Actions {
    private final RFIDReader reader;
    public final Inventory Inventory = new Inventory();
    public final TagAccess TagAccess;
    public final PreFilters PreFilters;
    public final TagConfirm TagConfirm;
    public final TagIsolate TagIsolate;

    Actions(RFIDReader reader) {
        this.reader = reader;
        TagAccess = new TagAccess(reader);
        PreFilters = new PreFilters(reader);
        TagConfirm = new TagConfirm(this);
        TagConfirm.m_hReaderHandle = reader.handle;
        TagIsolate = new TagIsolate(this);
        TagIsolate.m_hReaderHandle = reader.handle;
        TagIsolate.setEventsObj(reader.Events);
    }

    public class Inventory {
        public void perform() throws InvalidUsageException, OperationFailureException {
            ProcessErrorCode.check(reader.handle, "PerformInventory", API3Wrapper.PerformInventory(reader.handle, null, null, null));
        }

        public void stop() throws InvalidUsageException, OperationFailureException {
            ProcessErrorCode.check(reader.handle, "StopInventory", API3Wrapper.StopInventory(reader.handle));
        }
    }

    /** Hands out up to count tags read, only those matching the pattern while a TagConfirm runs. */
    public TagData[] getReadTags(int count) {
        TagData[] tags = preGetReadTags(count);
        return TagConfirm.isTagConfirmPerforming() ? TagConfirm.getMaskedTags(tags) : tags;
    }

    TagData[] preGetReadTags(int count) { return reader.takeTags(count); }

    public void purgeTags() { reader.takeTags(Integer.MAX_VALUE); }
}
