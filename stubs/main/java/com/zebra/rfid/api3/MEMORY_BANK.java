package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's tag memory banks.
public enum MEMORY_BANK { MEMORY_BANK_RESERVED, MEMORY_BANK_EPC }
