package com.zebra.rfid.api3;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zebra.rfid.orientation.Regression;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

/**
 * Tracks one tag by EPC on antenna 1 and feeds its peak RSSI to the notation and direction
 * trackers. A TagIsolateInfo is rebuilt every UPDATE_RATE ms on a separate thread.
 */
public class TagIsolate implements ITagIsolate
{
	int m_hReaderHandle;
	Events m_Events;
    private String targetTag = null;
    private TagData lastTagData = null;
    /**
     * Guards lastTagData, the trackers and tagIsolateInfo across peekTags, purgeTagData,
     * getTagIsolateInfo, the update loop and stop().
     */
    private final Semaphore lastTagSemaphore = new Semaphore(1);
    private NotationTracker notationTracker;
    private DirectionTracker directionTracker;
    private TagIsolateInfo tagIsolateInfo;
    private TagStorageSettings tagStorageSettings = null;
    private TAG_FIELD[] tagReportFields = null;

    private boolean isTagIsolatePerformingFlag = false;
    private SESSION old_Session = SESSION.SESSION_S0;
    private PreFilters.PreFilter[] oldPrefilters = null;
    private TAG_FIELD[] oldTagReportFields = null;

	/**
	 * Logging tag. DO NOT delete or modify.
	 */
	public static final IRFIDLogger LOGGER = IRFIDLogger.getLogger("API3");
	/**
	 * Used for thread locking. DO NOT delete or modify.
	 */
	private final Object isolateSync = new Object();

	// Actions Reference
	Actions	m_Actions;

    private Handler updateHandler = null;
    private HandlerThread updateThread = null;
    /**
     * Milliseconds between info refreshes, which gives 4 refreshes per second.
     */
    private final long UPDATE_RATE = 250L;
    /**
     * TagIsolate constructor.
     * @param Actions
     * 					An object of Actions class.
     */
    TagIsolate(Actions Actions)
    {
        this.m_Actions = Actions;
        Regression.loadLib();
    }

	/**
	 * Reschedules itself only while the flag is set, so clearing it in stop() ends the loop after
	 * the current pass.
	 */
	private final Runnable UPDATE_LOOP  = new Runnable()
	{
		@Override
		public void run() {
			if (isTagIsolatePerformingFlag) {
				updateTagIsolateInfo();
				if (m_Events != null)
					m_Events.notifyReadEventSchedule();
				updateHandler.postDelayed(this, UPDATE_RATE);
			}
		}
	};

    @Override
    public void perform(Context context, String tagId) throws InvalidUsageException, OperationFailureException {
        synchronized (isolateSync) {
            this.targetTag = tagId;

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

            // Store old pre filters
            oldPrefilters = new PreFilters.PreFilter[m_Actions.PreFilters.length()];
            for (int i = 0; i < m_Actions.PreFilters.length(); i++) {
                oldPrefilters[i] = m_Actions.PreFilters.getPreFilter(i);
            }
            m_Actions.PreFilters.deleteAll();

            // Perform field masking for target tag by setting custom Pre-Filter on antenna
            PreFilters.PreFilter preFilter = new PreFilters().new PreFilter();
            preFilter.setAntennaID((short) 1);
            preFilter.setTagPattern(this.targetTag);
            // Four bits per hex digit, e.g. 96 for a 24-character EPC.
            preFilter.setTagPatternBitCount(this.targetTag.length() * 4);
            preFilter.setBitOffset(32);
            preFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
            preFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_DEFAULT);
            m_Actions.PreFilters.add(preFilter);

            // Tag Report Settings
            tagStorageSettings = new TagStorageSettings();
            API3Wrapper.GetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
            tagReportFields = tagStorageSettings.getTagFields();
            List<TAG_FIELD> configs = new ArrayList<TAG_FIELD>();
            // PEAK_RSSI must be reported because peekTags reads getPeakRSSI. It is added only when
            // missing, matched by its name.
            boolean need_rssi = true;
            for (TAG_FIELD entry: tagReportFields) {
                // Clone existing tag field entries
                configs.add(entry);
                // Check if need for RSSI peak entry
                if (entry.toString().equals("PEAK_RSSI")) {
                    need_rssi = false;  // RSSI peak already exists
                }
            }
            // The original list is kept even when unchanged. stop() always writes it back, which
            // removes a PEAK_RSSI added here.
            oldTagReportFields = tagReportFields;
            if (need_rssi) {
                // Add new entry to configuration list
                configs.add(TAG_FIELD.PEAK_RSSI);
                tagStorageSettings.setTagFields(configs.toArray(new TAG_FIELD[configs.size()]));
                API3ProtocolWrapper.SetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
            }

            // Clear previously tracked tag data
            purgeTagData();

            // Prepare to handle events
            isTagIsolatePerformingFlag = true;

            // Init trackers and indicator
            notationTracker = new NotationTracker();
            directionTracker = new DirectionTracker(context);
            directionTracker.register();
            // Starts with zero notation, an unknown (NaN) direction and no tag until the first
            // match.
            tagIsolateInfo = new TagIsolateInfo(0.0f, new float[]{Float.NaN, Float.NaN}, -100f, null);

            // Start isolation scanning
            updateThread = new HandlerThread("TagIsolateThread");
            updateThread.start();
            updateHandler = new Handler(updateThread.getLooper());
            // The first refresh runs UPDATE_RATE ms after start, on the HandlerThread rather than
            // the caller's thread.
            updateHandler.postDelayed(UPDATE_LOOP, UPDATE_RATE);
            API3Wrapper.PurgeTags(m_hReaderHandle);
            RFIDResults results = API3Wrapper.PerformInventory(m_hReaderHandle, null, null, null);
            if (RFIDResults.RFID_API_SUCCESS != results)
            {
                // Stops the trackers and restores the settings changed above before the failure is
                // reported.
                stop();
                ProcessErrorCode.ThrowException(m_hReaderHandle, "PerformTagIsolate", results, true);
            }
        }
    }

	/**
	 * Changes the tracked EPC. While running it also swaps the pre-filter; failures there are
	 * swallowed, and targetTag is updated either way.
	 */
	public void setTarget(String tagId) {
		synchronized (isolateSync) {
			this.targetTag = tagId;
			if (isTagIsolatePerforming()) {
				try {
					// Perform field masking for target tag by setting custom Pre-Filter on antenna
					m_Actions.PreFilters.deleteAll();
					PreFilters.PreFilter preFilter = new PreFilters().new PreFilter();
					preFilter.setAntennaID((short) 1);
					preFilter.setTagPattern(this.targetTag);
					preFilter.setTagPatternBitCount(this.targetTag.length() * 4);
					preFilter.setBitOffset(32);
					preFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
					preFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_DEFAULT);
					m_Actions.PreFilters.add(preFilter);
				} catch (InvalidUsageException | OperationFailureException e) {

				}

			}
		}
	}

    @Override
	public void stop() throws InvalidUsageException, OperationFailureException
	{
		// Stopped outside the lock and checked only after the restore, so settings are restored
		// even when stopping fails.
		RFIDResults results = API3Wrapper.StopInventory(m_hReaderHandle);

		synchronized(isolateSync)
		{
            targetTag = null;
            isTagIsolatePerformingFlag = false;
            if (updateThread != null) {
                updateThread.quit();
                updateThread = null;
                // Drops any queued UPDATE_LOOP so that no refresh runs after the trackers are
                // cleared below.
                updateHandler.removeCallbacksAndMessages(null);  // Cleanup
			}

            // directionTracker is null without a prior perform().
            if (directionTracker != null)
                directionTracker.unregister();
			// Cleared under the semaphore that the update loop and getTagIsolateInfo hold.
			lastTagSemaphore.acquireUninterruptibly();
			directionTracker = null;
			notationTracker = null;
			tagIsolateInfo = null;
			lastTagData = null;
			lastTagSemaphore.release();

			// Allow in-transit events to finish processing
			try {
				// isolateSync stays held for the whole wait. An interrupt is only logged.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LOGGER.log(Level.INFO, e.getMessage());
			}

			if (oldTagReportFields != null) {
				// Restore previous tag report setup
				tagStorageSettings = new TagStorageSettings();
				API3Wrapper.GetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
				tagStorageSettings.setTagFields(oldTagReportFields);
				API3ProtocolWrapper.SetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
				oldTagReportFields = null;
			}

			// The saved settings are restored only once after a perform().
			if (oldPrefilters != null) {
				// Restore antenna configuration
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
				ProcessErrorCode.ThrowException(m_hReaderHandle, "StopTagIsolate", results, true);
			}
		}
	}


	@Override
	public boolean isTagIsolatePerforming() {
		return isTagIsolatePerformingFlag;
	}

	/**
	 * Returns true only when there was tracked data to clear. lastTagData is nulled before the
	 * tracker purges, so it is cleared even if a purge throws. Exceptions are swallowed and
	 * reported as false.
	 */
	public boolean purgeTagData() {
		boolean purged = false;
		try {
			lastTagSemaphore.acquire();
			if (lastTagData != null) {
				lastTagData = null;
				notationTracker.purge();
				directionTracker.purge();
				purged = true;
			}
		} catch (Exception ex) {

		} finally {
			lastTagSemaphore.release();
		}
		return purged;
	}

	@Override
	public boolean peekTags() {
		// Returns true when the flag is off or no target tag was seen in this batch. Exceptions
		// are also reported as true.
		boolean noTargetSeen = true;
		try {
			lastTagSemaphore.acquire();
			if (isTagIsolatePerformingFlag) {
				TagData[] tags = m_Actions.preGetReadTags(100);
				if (tags != null) {
					for (TagData tag: tags) {
						String tagId = tag.getTagID();
						// Exact, case-sensitive string match on the ID. Every match feeds the
						// trackers, and the last one in the batch becomes lastTagData.
						if ((tagId != null) && (tagId.equals(targetTag))) {
							lastTagData = tag;
							short rssi = lastTagData.getPeakRSSI();
							directionTracker.addRssiEntry(rssi);
							notationTracker.addRssi(rssi);
							noTargetSeen = false;
						}
					}
				}
			}
		} catch (Exception ex) {

		} finally {
			lastTagSemaphore.release();
		}
		return noTargetSeen;
	}

	@Override
	public TagIsolateInfo getTagIsolateInfo() {
		// Returns null until a target tag has been seen; otherwise a new TagIsolateInfo built from
		// the current one.
		TagIsolateInfo infoCopy = null;
		try {
			lastTagSemaphore.acquire();
			if (lastTagData != null) {
				infoCopy = new TagIsolateInfo(tagIsolateInfo);
			}
		} catch (InterruptedException e) {
			Log.e("TagIsolate", "Err:", e);
		} finally {
			lastTagSemaphore.release();
		}
		return infoCopy;
	}

	/**
	 * Called from UPDATE_LOOP on the update thread.
	 */
	private void updateTagIsolateInfo() {
		try {
			lastTagSemaphore.acquire();
			// stop() has cleared the trackers.
			if (notationTracker == null)
				return;
			float notation = notationTracker.getNotation();
			float[] direction = directionTracker.getDirection();
			tagIsolateInfo = new TagIsolateInfo(notation,
                    direction,
					-100f,
                    lastTagData);
		} catch (InterruptedException e) {
			Log.e("TagIsolate", "Err:", e);
		} finally {
			lastTagSemaphore.release();
		}
	}

	@Override
	public void setEventsObj(Events events) {
		m_Events = events;
	}
}
