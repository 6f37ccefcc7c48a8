package com.zebra.rfid.api3;

/**
 * The library version that RfidGlobalData.getVersionInfo reports.
 */
class SdkVersion
{
   public static String sdk_version = "2.0.5.224";
}
