package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's protocol calls into a reader by its handle.
class API3ProtocolWrapper {
    static void SetTagStorageSettings(int readerHandle, TagStorageSettings settings) {
        TagStorageSettings stored = new TagStorageSettings();
        stored.setTagFields(settings.getTagFields());
        API3Wrapper.reader(readerHandle).globalData.SetTagStorageSettings(stored);
    }
}
