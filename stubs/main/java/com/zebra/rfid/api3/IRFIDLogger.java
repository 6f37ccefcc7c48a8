package com.zebra.rfid.api3;

import java.util.logging.Level;
import java.util.logging.Logger;

// Stand-in for the RFID API3 SDK's logger, writing to java.util.logging.
public interface IRFIDLogger {
    void log(Level level, String message);

    static IRFIDLogger getLogger(String name) { return Logger.getLogger(name)::log; }
}
