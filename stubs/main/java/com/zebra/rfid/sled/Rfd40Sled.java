package com.zebra.rfid.sled;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

// Stand-in for an RFD40 UHF RFID sled (the device): a caller pairs it with the phone, puts tags
// (EPC and RSSI in dBm) in its field, presses and releases its trigger and drops its link. The
// SDK's replacement reads the field, writes into it and sets the transmit power.
public class Rfd40Sled {
    public static final List<Rfd40Sled> PAIRED = new CopyOnWriteArrayList<>();

    /** What the connected reader does when the trigger moves or the link drops. */
    public interface Link {
        void trigger(boolean pressed);

        void dropped();
    }

    public final String name;
    public final Map<String, Integer> field = new ConcurrentHashMap<>();
    /** Transmit power levels in dBm x 10: 0.0 to 30.0 dBm. */
    public int[] powerTable = IntStream.rangeClosed(0, 30).map(i -> i * 10).toArray();
    public volatile int powerIndex = 30;
    public volatile Link link;

    public Rfd40Sled(String name) { this.name = name; }

    public Rfd40Sled pair() {
        PAIRED.add(this);
        return this;
    }

    public Rfd40Sled tag(String epc, int rssi) {
        field.put(epc, rssi);
        return this;
    }

    public void press() { Link l = link; if (l != null) l.trigger(true); }

    public void release() { Link l = link; if (l != null) l.trigger(false); }

    public void drop() {
        Link l = link;
        link = null;
        if (l != null) l.dropped();
    }
}
