package com.zebra.rfid.api3;

import android.content.Context;

import com.zebra.rfid.sled.Rfd40Sled;

import java.util.ArrayList;

// Stand-in for the RFID API3 SDK's reader discovery: lists the simulated sleds paired with
// the phone.
public class Readers {
    public Readers(Context context, ENUM_TRANSPORT transport) {}

    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() {
        ArrayList<ReaderDevice> devices = new ArrayList<>();
        for (Rfd40Sled sled : Rfd40Sled.PAIRED) devices.add(new ReaderDevice(sled));
        return devices;
    }

    public void Dispose() {}
}
