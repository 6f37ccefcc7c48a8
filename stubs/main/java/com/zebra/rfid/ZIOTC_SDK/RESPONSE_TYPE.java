package com.zebra.rfid.ZIOTC_SDK;

// Stand-in for the SDK's reader reply types.
public enum RESPONSE_TYPE { SUPPORTEDREGIONS }
