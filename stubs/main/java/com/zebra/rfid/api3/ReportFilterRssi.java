package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's report filter on RSSI (only declared as a field type).
public class ReportFilterRssi {}
