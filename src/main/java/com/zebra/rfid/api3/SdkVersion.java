package com.zebra.rfid.api3;

/**
 * Same literal as RfidGlobalData.getVersionInfo; change both together.
 */
class SdkVersion
{
   public static String sdk_version = "2.0.5.224";
}
