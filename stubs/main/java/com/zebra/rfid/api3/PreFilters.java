package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

// Stand-in for the RFID API3 SDK's pre-filters of a reader, kept in its host-side state
// (RfidGlobalData); the reader reads only the tags that pass them.
public class PreFilters {
    private final RFIDReader reader;

    public PreFilters() { this(null); }

    PreFilters(RFIDReader reader) { this.reader = reader; }

    public class PreFilter extends PRE_FILTER {
        public void setAntennaID(short antennaID) { this.antennaID = antennaID; }

        public void setTagPattern(String tagPattern) { this.tagPattern = tagPattern; }

        public void setTagPatternBitCount(int bitCount) { this.bitCount = bitCount; }

        public void setBitOffset(int bitOffset) { this.bitOffset = bitOffset; }

        public void setMemoryBank(MEMORY_BANK memoryBank) { this.memoryBank = memoryBank; }

        public void setFilterAction(FILTER_ACTION filterAction) { this.filterAction = filterAction; }
    }

    /** The filters of every antenna, in index order. */
    List<PRE_FILTER> all() {
        List<PRE_FILTER> all = new ArrayList<>();
        List<TreeMap<Integer, PRE_FILTER>> list = reader.globalData.getPreFilterList();
        if (list != null)
            for (TreeMap<Integer, PRE_FILTER> filters : list)
                if (filters != null) all.addAll(filters.values());
        return all;
    }

    public int length() { return all().size(); }

    public PreFilter getPreFilter(int index) { return (PreFilter) all().get(index); }

    public void add(PreFilter preFilter) throws InvalidUsageException, OperationFailureException {
        ProcessErrorCode.check(reader.handle, "AddPreFilter", reader.globalData.AddPrefilter(preFilter.antennaID, preFilter));
    }

    /**
     * The singulationControl argument is ignored in this stub, which only adds each filter in
     * turn, whereas the SDK's overload also applies that singulation control to the reader.
     */
    public void add(PreFilter[] preFilters, Antennas.SingulationControl singulationControl) throws InvalidUsageException, OperationFailureException {
        for (PreFilter preFilter : preFilters) add(preFilter);
    }

    public void deleteAll() {
        for (short antenna = 1; antenna <= reader.ReaderCapabilities.getNumAntennaSupported(); antenna++)
            reader.globalData.DeletePrefilters(antenna, 0);
    }
}
