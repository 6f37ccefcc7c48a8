package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's tag storage settings: the fields a tag report carries.
public class TagStorageSettings {
    private TAG_FIELD[] tagFields = {};

    public TAG_FIELD[] getTagFields() { return tagFields; }

    public void setTagFields(TAG_FIELD[] tagFields) { this.tagFields = tagFields; }
}
