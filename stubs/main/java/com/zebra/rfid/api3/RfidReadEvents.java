package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's read event: a notification that tags were read; the listener fetches them.
public class RfidReadEvents {}
