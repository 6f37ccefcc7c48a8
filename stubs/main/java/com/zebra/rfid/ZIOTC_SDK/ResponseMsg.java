package com.zebra.rfid.ZIOTC_SDK;

// Stand-in for the SDK's base of parsed reader replies, each of which names its reply type.
public abstract class ResponseMsg {
    public abstract RESPONSE_TYPE getResponseType();
}
