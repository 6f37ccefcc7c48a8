package com.zebra.rfid.api3;

import com.zebra.rfid.sled.Rfd40Sled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the RFID API3 SDK's reader: the link to a simulated sled, the reader's host-side
// state (RfidGlobalData, set up on connect), and the inventory, which every READ_INTERVAL ms
// reads the tags in the sled's field that pass the pre-filters and then hands them to a running
// TagIsolate or notifies the read listeners.
public class RFIDReader {
    private static final long READ_INTERVAL = 50;
    public final Events Events = new Events();
    public final ReaderCapabilities ReaderCapabilities = new ReaderCapabilities();
    final Rfd40Sled sled;
    final int handle;
    public final Config Config;
    public final Actions Actions;
    RfidGlobalData globalData = new RfidGlobalData();
    private final Map<String, TagData> readTags = new LinkedHashMap<>();
    private volatile boolean connected;
    private volatile Thread inventory;

    RFIDReader(Rfd40Sled sled) {
        this.sled = sled;
        handle = API3Wrapper.add(this);
        ReaderCapabilities.transmitPowerLevelValues = sled.powerTable;
        Config = new Config(this);
        Actions = new Actions(this);
    }

    /**
     * In this stub, connect talks to no device: it only rebuilds the host-side state for one
     * antenna and hooks the sled's link, so it never throws, unlike the SDK, whose connect opens a
     * session with the physical reader and throws when that fails.
     */
    public void connect() throws InvalidUsageException, OperationFailureException {
        RfidGlobalData data = new RfidGlobalData();
        data.setReaderCapabilities(ReaderCapabilities);
        // One slot per antenna; the sled has one.
        data.setPreFilterList(new ArrayList<>(Collections.nCopies(1, null)));
        data.setM_UserPreFilterActionction(new ArrayList<>(Collections.nCopies(1, FILTER_ACTION.FILTER_ACTION_DEFAULT)));
        SingulationControlInfo singulation = new SingulationControlInfo();
        singulation.readerDefaults = true;
        singulation.singulationControl = new Antennas.SingulationControl();
        data.getSingulationInfoArray().add(singulation);
        ANTENNA_RF_CONFIG rfConfig = new ANTENNA_RF_CONFIG();
        rfConfig.transmitPowerIndex = sled.powerIndex;
        data.AddAntennaRfConfig((short) 1, rfConfig);
        data.SetTagStorageSettings(new TagStorageSettings());
        globalData = data;
        sled.link = new Rfd40Sled.Link() {
            public void trigger(boolean pressed) {
                if (connected && Events.handheldEvent && Config.triggerMode == ENUM_TRIGGER_MODE.RFID_MODE)
                    Events.notifyStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, pressed
                            ? HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED : HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
            }

            public void dropped() {
                connected = false;
                inventory = null;
                if (Events.readerDisconnectEvent) Events.notifyStatus(STATUS_EVENT_TYPE.DISCONNECTION_EVENT, null);
            }
        };
        connected = true;
    }

    /**
     * The device is not contacted here either: this only clears the flags, the sled's link and the
     * host-side state, whereas the SDK's disconnect ends the session with the reader.
     */
    public void disconnect() throws InvalidUsageException, OperationFailureException {
        connected = false;
        inventory = null;
        sled.link = null;
        globalData.Deinit();
    }

    public boolean isConnected() { return connected; }

    RFIDResults performInventory() {
        if (inventory == null) {
            Thread thread = new Thread(this::inventory, "inventory");
            thread.setDaemon(true);
            inventory = thread;
            thread.start();
        }
        return RFIDResults.RFID_API_SUCCESS;
    }

    RFIDResults stopInventory() {
        if (inventory == null) return RFIDResults.RFID_NO_INVENTORY_IN_PROGRESS;
        inventory = null;
        return RFIDResults.RFID_API_SUCCESS;
    }

    private void inventory() {
        while (inventory == Thread.currentThread() && connected) {
            List<PRE_FILTER> filters = Actions.PreFilters.all();
            boolean read = false;
            synchronized (readTags) {
                for (Map.Entry<String, Integer> tag : sled.field.entrySet()) {
                    if (filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(tag.getKey()))) {
                        readTags.put(tag.getKey(), new TagData(tag.getKey(), tag.getValue().shortValue()));
                        read = true;
                    }
                }
            }
            if (read) {
                if (Actions.TagIsolate.isTagIsolatePerforming()) Actions.TagIsolate.peekTags();
                else Events.notifyReadEventSchedule();
            }
            try {
                Thread.sleep(READ_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Removes and returns up to count of the tags read, oldest first. */
    TagData[] takeTags(int count) {
        List<TagData> tags = new ArrayList<>();
        synchronized (readTags) {
            for (Iterator<TagData> it = readTags.values().iterator(); it.hasNext() && tags.size() < count; it.remove())
                tags.add(it.next());
        }
        return tags.toArray(new TagData[0]);
    }
}
