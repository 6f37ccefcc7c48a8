package com.zebra.rfid.api3.common;

// Stand-in for the RFID API3 SDK's common UserNVM (only declared as a field type).
public class UserNVM {}
