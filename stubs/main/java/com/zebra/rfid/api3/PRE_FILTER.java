package com.zebra.rfid.api3;

import java.math.BigInteger;

// Stand-in for the RFID API3 SDK's pre-filter entry of the host-side state: a bit pattern
// that the tag's memory must hold at an offset for the tag to be read.
public class PRE_FILTER {
    short antennaID;
    String tagPattern;
    int bitCount;
    int bitOffset;
    MEMORY_BANK memoryBank;
    FILTER_ACTION filterAction;
    int m_nFilterIndex;

    /** True when the EPC holds the pattern's first bitCount bits at bitOffset of the EPC bank (whose EPC starts at bit 32). */
    boolean matches(String epc) {
        String tag = bits(epc), pattern = bits(tagPattern);
        int n = Math.min(bitCount, pattern.length()), at = bitOffset - 32;
        return at >= 0 && tag.length() >= at + n && tag.regionMatches(at, pattern, 0, n);
    }

    private static String bits(String hex) { return new BigInteger("1" + hex, 16).toString(2).substring(1); }
}
