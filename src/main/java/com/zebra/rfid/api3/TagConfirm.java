package com.zebra.rfid.api3;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an inventory restricted to one EPC pattern on antenna 1. It restores the session and
 * pre-filters it replaced when stopped.
 */
public class TagConfirm implements ITagConfirm
{
	int m_hReaderHandle;
    private BigInteger targetEpc;
    private BigInteger targetMask = null;
    private boolean isTagConfirmPerformingFlag = false;
    private SESSION old_Session = SESSION.SESSION_S0;
    private PreFilters.PreFilter[] oldPrefilters = null;

	/**
	 * Logging tag. DO NOT delete or modify.
	 */
	public static final IRFIDLogger LOGGER = IRFIDLogger.getLogger("API3");
	/**
	 * Used for thread locking. DO NOT delete or modify.
	 */
	private final Object confirmSync = new Object();
    
    /**
     * Has 14 leading 'F' characters, so the default pre-filter matches the first 56 bits.
     */
    private static final String DEFAULT_MASK = "FFFFFFFFFFFFFFC000000000";

	// Actions Reference
	Actions	m_Actions;
	/**
	 * TagConfirm constructor.
	 * @param Actions
	 * 					An object of Actions class.
	 */
	TagConfirm(Actions Actions)
	{
		this.m_Actions = Actions;
	}

	@Override
	public void perform(String tagId) throws InvalidUsageException, OperationFailureException
	{
        perform(tagId, DEFAULT_MASK);
	}

	@Override
	public void perform(String tagId, String mask) throws InvalidUsageException, OperationFailureException {
		synchronized (confirmSync) {
            // Both strings are parsed as hex before any reader setting changes. A non-hex value
            // throws NumberFormatException with the reader untouched.
            this.targetEpc = new BigInteger(tagId, 16);
            this.targetMask = new BigInteger(mask, 16);
            // Counts leading uppercase 'F' characters only. A mask starting with lowercase "ff"
            // gives 0, and no pre-filter is installed.
            int fixedbits = 0;
            for (int i = 0; i < mask.length(); i++) {
                if (mask.charAt(i) == 'F') {
                    fixedbits++;
                } else {
                    break;  // Exit loop at first non-'F' character
                }
            }


			Antennas antenna = new Antennas(m_hReaderHandle, 1);
			// Current singulation control of antenna 1
			Antennas.SingulationControl curr_Singulation_Control = antenna.getSingulationControl(1);
			// Saved for stop() to restore
			old_Session = curr_Singulation_Control.getSession();

			// Set Antenna Singulation Control to session S0 with state aware action on all tags
			curr_Singulation_Control.setSession(SESSION.SESSION_S0);
			curr_Singulation_Control.Action.setPerformStateAwareSingulationAction(true);
			curr_Singulation_Control.Action.setSLFlag(SL_FLAG.SL_ALL);
			antenna.setSingulationControl(1, curr_Singulation_Control);
			// Storing old pre filters
			oldPrefilters = new PreFilters.PreFilter[m_Actions.PreFilters.length()];
			for (int i = 0; i < m_Actions.PreFilters.length(); i++) {
				oldPrefilters[i] = m_Actions.PreFilters.getPreFilter(i);
			}
			m_Actions.PreFilters.deleteAll();
			// With no leading 'F' the inventory is unfiltered, and getMaskedTags does all the
			// matching.
			if (fixedbits > 0) {
				PreFilters.PreFilter preFilter = new PreFilters().new PreFilter();
				preFilter.setAntennaID((short) 1);
				preFilter.setTagPattern(tagId);
				// Four bits per hex digit.
				preFilter.setTagPatternBitCount(fixedbits * 4);
				// Bit 32 of the EPC bank is where the EPC starts, after the 16-bit CRC and 16-bit
				// PC words.
				preFilter.setBitOffset(32);
				preFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
				preFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_DEFAULT);
				m_Actions.PreFilters.add(preFilter);
			}
            // Prepare to handle events
            isTagConfirmPerformingFlag = true;
            // Purged first so that only tags from this run are reported.
            API3Wrapper.PurgeTags(m_hReaderHandle);
            RFIDResults results = API3Wrapper.PerformInventory(m_hReaderHandle, null, null, null);
            if (RFIDResults.RFID_API_SUCCESS != results)
            {
                // Settings changed above are restored before the failure is reported.
                stop();
                ProcessErrorCode.ThrowException(m_hReaderHandle, "PerformTagConfirm", results, true);
            }
		}
	}
	
	@Override
	public void stop() throws InvalidUsageException, OperationFailureException
	{

		// Inventory is stopped before the lock is taken. Its result is checked only after the
		// restore, so saved settings are written back even when stopping fails.
		RFIDResults results = API3Wrapper.StopInventory(m_hReaderHandle);

		synchronized(confirmSync)
		{
            this.targetEpc = null;
            this.targetMask = null;
            isTagConfirmPerformingFlag = false;

			// The saved settings are restored only once after a perform().
			if (oldPrefilters != null) {
				Antennas antenna = new Antennas(m_hReaderHandle, 1);
				// Stored the saved values back in antenna.
				Antennas.SingulationControl curr_Singulation_Control = antenna.getSingulationControl(1);
				curr_Singulation_Control.setSession(old_Session);
				antenna.setSingulationControl(1, curr_Singulation_Control);
				// Stored pre filters are restored back.
				m_Actions.PreFilters.deleteAll();
				m_Actions.PreFilters.add(oldPrefilters, curr_Singulation_Control);
				oldPrefilters = null;
			}
            // No inventory in progress is not treated as an error, so stop() after a run has ended
            // does not throw.
            if(RFIDResults.RFID_API_SUCCESS != results && RFIDResults.RFID_NO_INVENTORY_IN_PROGRESS != results)
            {
                ProcessErrorCode.ThrowException(m_hReaderHandle, "StopTagConfirm", results, true);
            }
		}
	}


	@Override
	public boolean isTagConfirmPerforming() {
		return isTagConfirmPerformingFlag;
	}

	@Override
	public TagData[] getMaskedTags(TagData[] tags)
	{
		// Only valid between perform() and stop(); otherwise targetEpc is null and this throws
		// NullPointerException. Example: target 1234 with mask FF00 gives 1200, so tag 12AB
		// matches and 13AB does not.
		BigInteger maskedTarget = targetEpc.and(targetMask);

		List<TagData> filteredTags = new ArrayList<>();
		// Iterate through the input array and check tags
		for (TagData tag : tags) {
			String tagIdHex = tag.getTagID();
			// Tags without an ID are skipped. A non-hex ID throws NumberFormatException.
			if (tagIdHex != null) {
				BigInteger tagId = new BigInteger(tagIdHex, 16);
				BigInteger maskedTag = tagId.and(targetMask);

				// Add tag to results if it matches the mask after masking both
				if (maskedTag.equals(maskedTarget)) {
					filteredTags.add(tag);
				}
			}

		}

		return filteredTags.toArray(new TagData[0]);
	}
}
