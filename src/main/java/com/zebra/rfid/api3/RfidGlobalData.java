/*
 * Keeps the in-memory reader state that the API checks and updates: per-antenna RF configs,
 * pre-filters and their filter actions, the tag access operation sequence, singulation control,
 * triggers, duty cycle and stored settings. Pre-filters live in preFilterList, one TreeMap per
 * antenna at index antennaID-1, and m_UserPreFilterAction holds the one action shared by all
 * filters on an antenna. AddPrefilter validates, picks a filter index and passes each target
 * antenna to InsertPrefilter, while DeletePrefilters removes by antenna and index. Antenna ID 0
 * means every antenna in AddPrefilter, DeletePrefilters and setSingulationControl. Counts and
 * limits come from readerCapabilities, so it must hold the reader's values before those calls;
 * Deinit sets it to null until setReaderCapabilities runs again.
 */
package com.zebra.rfid.api3;

import com.zebra.rfid.api3.common.UserNVM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

public class RfidGlobalData
{
    private static final String TAG = RfidGlobalData.class.getSimpleName();
    TagStorageSettings tagStorageSettings;
    protected BATTERY_EVENT battery_event;
    protected short[] AntennaOlioMap;
    public List<GPI> gpiPorts;
    protected int debounceTime;
    private UserNVM userNVM;
    private UserNVM userNVM2;
    /**
     * Together with the next field, records the operation and index from the latest
     * AddOperationToAccessSequence call; on a full sequence the index is the caller's argument,
     * unchanged.
     */
    int AddOperationToAccessSequence_operationIndex;
    TagAccess.Sequence.Operation AddOperationToAccessSequence_operation;
    private int ALL_ANTENNA_CONFIG = 0;
    TreeMap<Short, com.zebra.rfid.api3.common.ANTENNA_EVENT_TYPE> AntennaState;
    /**
     * Update information from last firmware update operation
     */
    protected UpdateStatus FirmwareUpdateStatus = new UpdateStatus();
    protected HANDHELD_TRIGGER_TYPE handheld_trigger_type;
    protected HANDHELD_TRIGGER_EVENT_DATA handheld_trigger_event_data;
    /**
     * Keys are IDs from GenerateUniqueID, 1 to 9999, so the TreeMap orders operations by the ID
     * they were given.
     */
    protected TreeMap<Integer, TagAccess.Sequence.Operation> OpSequence;
    /**
     * One entry per antenna at index antennaID-1; null until InsertPrefilter first runs, then
     * sized from the reader's antenna count.
     */
    List<FILTER_ACTION> m_UserPreFilterAction;
    boolean IsBrandIDCheckEnable;
    List<SingulationControlInfo> singulationInfoArray;
    /**
     * Slot antennaID-1 is null when that antenna has no filters; the inner key is the filter index
     * from AddPrefilter.
     */
    List<TreeMap<Integer,PRE_FILTER>> preFilterList;
    /**
     * Starts at 0, so the first generated ID is 1.
     */
    private int msgIDCounter;
    AccessOperationParams currentAccessOpInfo;
    private TriggerInfo triggerInfo; //holds the trigger info.
    public ENUM_DUTY_CYCLE duty_cycle = ENUM_DUTY_CYCLE.MAX;
    /**
     * Separate from m_UserPreFilterAction, which is the list the pre-filter methods read and
     * write.
     */
    List<FILTER_ACTION> userPreFilterAction;
    public Antennas.SingulationControl rfidGlobalDataSingulationControl;
    /**
     * Output slot of GetAntennaRfConfig, holding the config it found or the object it was given.
     */
    ANTENNA_RF_CONFIG rfidGlobalDataAntennaRFConfig;
    public static final IRFIDLogger LOGGER = IRFIDLogger.getLogger(RfidGlobalData.class.toString());

    /**
     * to hold the report filter information for the reader
     */
    ReportFilterRssi reportFilterRssi;

    ReaderCapabilities readerCapabilities;
    /**
     * Keyed by the antenna ID as passed in, not by antennaID-1.
     */
    TreeMap<Short,ANTENNA_RF_CONFIG> antennaRfConfigList;
    TreeMap<Short, ANTENNA_EVENT_TYPE> antennaState;

    /**
     * Constructor for Rfid Global Data
     */
    public RfidGlobalData()
    {
        // Triggers start as immediate start and stop; preFilterList and m_UserPreFilterAction stay
        // null here and are built on first use from the antenna count.
        antennaRfConfigList = new TreeMap<>();
        readerCapabilities = new ReaderCapabilities();
        antennaState = new TreeMap<>();
        singulationInfoArray=new ArrayList<>();
        userPreFilterAction = new ArrayList<>();
        currentAccessOpInfo= new AccessOperationParams();
        triggerInfo = new TriggerInfo();
        triggerInfo.StartTrigger = new StartTrigger();
        triggerInfo.StopTrigger = new StopTrigger();
        triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
        triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE);
        debounceTime = 0;
        OpSequence = new TreeMap<>();

    }

    /**
     * Returns 1 to 9999 and then starts again at 1: with the counter at 9998 it returns 9999, and
     * on the next call the counter is reset to 0 and 1 is returned.
     */
    private int GenerateUniqueID()
    {
        if (msgIDCounter == 9999)
            msgIDCounter = 0;
        return ++msgIDCounter;
    }

    /**
     * Sums filters across all antenna slots, skipping null slots; a filter added with antenna 0
     * counts once per antenna. A null or empty list gives 0.
     */
    private int GetTotalPreFilterCount()
    {
        int iCount=0;
        if( preFilterList !=null && preFilterList.size() > 0)
        {
            for(int i=0;i<preFilterList.size();i++)
            {
                if( preFilterList.get(i) !=null)
                    iCount+= preFilterList.get(i).size();
            }
            return iCount;
        }
        return iCount;
    }
    /**
     * Expects antennaID in 1..antenna count. If the antenna already has filters, a DEFAULT action
     * is replaced by the new one, and any other action must match the new filter's action or
     * PARAM_ERROR is returned with nothing stored; an antenna without filters just takes the new
     * action.
     */
    private RFIDResults InsertPrefilter(short antennaID,int newFilterIndex,PRE_FILTER preFilter)
    {
        RFIDResults status = RFIDResults.RFID_API_SUCCESS;
        // A filter action list not set yet starts with DEFAULT on every antenna.
        if(m_UserPreFilterAction == null)
            m_UserPreFilterAction = new ArrayList<>(Collections.nCopies(readerCapabilities.getNumAntennaSupported(), FILTER_ACTION.FILTER_ACTION_DEFAULT));
        /* First of all check if the user have set pre-filters on the port */
        /* if there is already one or more filters then the action will be same as user had defined */
        /* Check if the action is already set, like	user may be adding more filters	now. */
    /*  there is the possibility that user should be able to delete all the filters for	the ports
     and reset to zero but	that is not part of this api. For deleting there is separate api	exists.*/
        if(preFilterList != null)
        {
            if((preFilterList.get(antennaID-1) != null) && (preFilterList.get(antennaID-1).size() > 0))
            {
                if(FILTER_ACTION.FILTER_ACTION_DEFAULT == m_UserPreFilterAction.get(antennaID-1))
                    m_UserPreFilterAction.set(antennaID-1,preFilter.filterAction);
                else
                {
                    if(m_UserPreFilterAction.get(antennaID-1) != preFilter.filterAction)
                        status = RFIDResults.RFID_API_PARAM_ERROR;
                }
            }
            else
                m_UserPreFilterAction.set(antennaID-1, preFilter.filterAction);
        }
        else
            m_UserPreFilterAction.set(antennaID-1, preFilter.filterAction);

        // The filter is stored only after the action check passes, so a mismatch leaves both lists
        // unchanged.
        if(status == RFIDResults.RFID_API_SUCCESS)
        {
            PreFilters.PreFilter prefilter = new PreFilters().new PreFilter();
            // A filter list not set yet starts with an empty slot for each antenna.
            if(preFilterList == null)
                preFilterList = new ArrayList<>(Collections.nCopies(readerCapabilities.getNumAntennaSupported(), (TreeMap<Integer,PRE_FILTER>) null));
            // An antenna's first filter gets a new TreeMap; with antenna 0 the same PRE_FILTER
            // object is put into every antenna's map.
            if(preFilterList.get(antennaID-1) == null)
            {

                TreeMap<Integer,PRE_FILTER> newFilterList = new TreeMap<> ();

                newFilterList.put(newFilterIndex,preFilter);
                preFilterList.set(antennaID-1,newFilterList);
            }
            else
            {
                preFilterList.get(antennaID-1).put(newFilterIndex,preFilter);
            }
            LOGGER.log(Level.INFO, "RfidGlobalData Added newFilterIndex " + newFilterIndex + " to Antenna " + antennaID);
        }
        return status;
    }
    /**
     * Sets the AntennaRFConfig information
     * @param antennaID			:	Antenna ID
     * @param rfConfig			:	RF config to store for the antenna
     */
    public RFIDResults AddAntennaRfConfig(short antennaID, ANTENNA_RF_CONFIG rfConfig)
    {
        RFIDResults status = RFIDResults.RFID_API_SUCCESS;
        // Every branch ends in a put, so an existing entry is replaced and the result is always
        // success; the null check rebuilds the map after Deinit.
        if (antennaRfConfigList != null && antennaRfConfigList.size() > 0) {
            if (antennaRfConfigList.containsKey(antennaID)) {
                antennaRfConfigList.put(antennaID, rfConfig);
            } else {
                antennaRfConfigList.put(antennaID, rfConfig);
            }
        } else {
            if (antennaRfConfigList == null) {
                antennaRfConfigList = new TreeMap<>();
            }
            antennaRfConfigList.put(antennaID, rfConfig);
        }
        return status;
    }
    /**
     * Add operation to Access Sequence
     * @param operation			:	Operation to add
     */
    public RFIDResults AddOperationToAccessSequence(TagAccess.Sequence.Operation operation, int operationIndex)
    {
        // The operationIndex argument is ignored on success and replaced by a generated ID that is
        // also written into the operation.
        RFIDResults status = RFIDResults.RFID_API_SUCCESS;
        int maxOpSeqCount = readerCapabilities.getMaxNumOperationsInAccessSequence();
        // For example, with a maximum of 8 and 8 stored operations the call fails and nothing is
        // added.
        if( OpSequence.size() >= maxOpSeqCount)
        {
            status = RFIDResults.RFID_ACCESS_SEQUENCE_MAX_OP_EXCEEDED;
        }
        else
        {
            operationIndex = GenerateUniqueID();
            operation.m_nOperationIndex =operationIndex;

            OpSequence.put(operationIndex,operation);

        }

        // Recorded on success and on failure alike.
        AddOperationToAccessSequence_operation = operation;
        AddOperationToAccessSequence_operationIndex = operationIndex;
        return status;
    }
    /**
     * Add pre-filter
     * <p>Add pre-filter to Pre-filter List of the specified antenna</p>
     * <p>Set AntennaID as 0, if list of all antenna</p>
     * <p>Filter action should be same for all pre-filters.</p>
     * @param antennaID          ID of the antenna
     * @param preFilter          PreFilter to add
     * @return 	RFIDResults
     */
    public RFIDResults AddPrefilter(short antennaID,PRE_FILTER preFilter)
    {
        // status stays SUCCESS and is the reference for the checks below; errCode carries the
        // first error.
        RFIDResults errCode=RFIDResults.RFID_API_SUCCESS,status;
        status=errCode;

        /*check for valid antenna id */
        if(!(antennaID >= 0 && antennaID <= readerCapabilities.m_nNumAntennaSupported))
        {
            errCode = RFIDResults.RFID_API_PARAM_OUT_OF_RANGE;
        }

        /*check for valid memory bank */
        else if(MEMORY_BANK.MEMORY_BANK_RESERVED == preFilter.memoryBank)
        {
            errCode = RFIDResults.RFID_API_PARAM_ERROR;
        }

        /*check filter action*/
        boolean isTagInventoryStateAwareSingulationSupported = readerCapabilities.m_bIsTagInventoryStateAwareSingulationSupported;
        // The action check runs even after a failed range or memory bank check, so an unsupported
        // action reports PARAM_ERROR in place of OUT_OF_RANGE. Value 1 is accepted only when the
        // reader supports state-aware singulation.
        switch ((int) preFilter.filterAction.getValue())
        {
            case 0:
                break;

            case 1:
            {
                if(!isTagInventoryStateAwareSingulationSupported)
                {
                    errCode = RFIDResults.RFID_API_PARAM_ERROR;
                }
            }
            break;
            case 2:
                break;
            default:
                errCode = RFIDResults.RFID_API_PARAM_ERROR;
                break;
        }

        // Equal only when every check above left errCode at SUCCESS.
        if(status == errCode)
        {
            int maxPreFilterCount = readerCapabilities.m_nMaxNumPreFilters;
            // With antenna 0 there must be room for one filter per antenna: with a maximum of 32,
            // 4 antennas and 29 filters stored, i=3 gives 29+3 >= 32 and the add is refused.
            if(antennaID == 0)
            {
                    for(int i=0;i<readerCapabilities.m_nNumAntennaSupported;i++)
                    {
                        // One filter goes on each antenna, i of them before this one.
                        if(GetTotalPreFilterCount() + i >= maxPreFilterCount )
                        {
                            errCode = RFIDResults.RFID_FILTER_MAX_FILTERS_EXCEEDED;
                            break;
                        }
                    }
            }
            else
            {
                // A single antenna needs room for one more filter; for example 32 stored against a
                // maximum of 32 fails.
                if(GetTotalPreFilterCount() >= maxPreFilterCount)
                    errCode = RFIDResults.RFID_FILTER_MAX_FILTERS_EXCEEDED;

            }
        }
        if(RFIDResults.RFID_API_SUCCESS == errCode)
        {
            // The index is one past the highest index held on any antenna, so it is new on every
            // antenna. For example, with filters 0 and 1 on antenna 1, the new index is 2.
            int newFilterIndex = 0;
            if(preFilterList != null)
                for(TreeMap<Integer,PRE_FILTER> filters : preFilterList)
                    if(filters != null && filters.size() > 0)
                        newFilterIndex = Math.max(newFilterIndex, filters.lastKey() + 1);
            // The chosen index is written into the caller's PRE_FILTER object, so the caller can
            // use it with DeletePrefilters.
            preFilter.m_nFilterIndex = newFilterIndex;
            // A single antenna returns InsertPrefilter's status directly.
            if(antennaID != 0)
                return  InsertPrefilter(antennaID,newFilterIndex,preFilter);
            else
            {
                // antenna IDs are 1-based
                for (int i=0; i<readerCapabilities.m_nNumAntennaSupported && RFIDResults.RFID_API_SUCCESS == errCode ; i++)
                {
                    // Stops at the first antenna that fails; antennas before it keep the filter
                    // and later ones are skipped, so an action mismatch on antenna 2 leaves the
                    // filter on antenna 1 only.
                    errCode = InsertPrefilter((short)(i + 1), newFilterIndex , preFilter);
                }
            }
        }
        return errCode;

    }
    /**
     * Dispose Rfid Global Data object
     **/

    public void Deinit()
    {
            // Only these two fields are cleared; filters, the operation sequence and singulation
            // state stay.
            antennaRfConfigList = null;
            readerCapabilities = null;
    }

    /**
     * Delete Access Sequence from Access Operation List
     * @param operationIndex		:	Operation index
     */
    //delete specific operation from an operation sequence table of tag access
    public RFIDResults DeleteOperationFromAccessSequence(int operationIndex)
    {
        RFIDResults status = RFIDResults.RFID_API_SUCCESS;
        LOGGER.log(Level.INFO, "RfidGlobalData DeleteOperationFromAccessSequence " + operationIndex);
        // -1 clears the whole sequence; any other index is removed if present, and a missing index
        // still returns success. The ID counter is not reset, so later IDs go on from the last
        // one.
        if(operationIndex == -1)
        {
            OpSequence = new TreeMap<Integer, TagAccess.Sequence.Operation>();
        }
        else {
            OpSequence.remove(operationIndex);
            LOGGER.log(Level.INFO, "RfidGlobalData Deleted access sequence:" + operationIndex);
        }
        return status;
    }
    /**
     * filterIndex 0 with a non-zero antenna clears that antenna's whole slot, filters at other
     * indexes included. The antenna's entry in m_UserPreFilterAction is left as it is;
     * InsertPrefilter overwrites it when the slot is empty.
     */
    public RFIDResults DeletePrefilters(short antennaID, int filterIndex)
    {
        RFIDResults errCode = RFIDResults.RFID_API_SUCCESS, status;
        status = errCode;

        if(preFilterList == null )
        {
            return RFIDResults.RFID_FILTER_NO_FILTER;
        }

        if(antennaID != 0)
        {
            // Negative IDs and IDs above the antenna count give OUT_OF_RANGE; an antenna without
            // filters gives NO_FILTER.
            if(0<=antennaID && antennaID <= readerCapabilities.getNumAntennaSupported())
            {
                if(errCode == status)
                {
                    if(preFilterList.get(antennaID-1) == null )
                    {
                        errCode = RFIDResults.RFID_FILTER_NO_FILTER;
                    }
                }
            }
            else
            {
                errCode = RFIDResults.RFID_API_PARAM_OUT_OF_RANGE;
            }

        }
        if(errCode == status)
        {
            if(antennaID != 0)
            {
                if( filterIndex == 0 && preFilterList.get(antennaID-1) != null && preFilterList.get(antennaID-1).size() > 0) 	// Remove all the filters for the port
                {

                    preFilterList.set(antennaID-1, null);
                    return status;
                }
                else
                {
                    // Also reached when the slot holds an empty map, which then gives
                    // INVALID_INDEX.
                    if(preFilterList.get(antennaID-1).containsKey(filterIndex))
                    {
                        preFilterList.get(antennaID-1).remove(filterIndex);
                        return  status;
                    }
                    else
                    {
                        return RFIDResults.RFID_FILTER_INVALID_INDEX;
                    }

                }
            }
            else		// delete for all the port with same index
            {
                // Every antenna is visited even after a miss. For example, deleting index 2 with
                // antenna 1 holding {2}, antenna 2 {0,2} and antenna 3 none removes it from both,
                // yet returns INVALID_INDEX because of antenna 3; NO_FILTER comes only when no
                // antenna held it.
                boolean bFilterPresent = false;
                for(int i=0;i<readerCapabilities.getNumAntennaSupported();i++)
                {
                    // A slot that would become empty is set to null, matching the null check the
                    // single-antenna path uses.
                    if(preFilterList.get(i) != null && preFilterList.get(i).size() == 1 && preFilterList.get(i).containsKey(filterIndex))
                    {
                        preFilterList.set(i, null);
                        bFilterPresent =true;
                    }
                    else
                    {
                        if(preFilterList.get(i) != null && preFilterList.get(i).containsKey(filterIndex))
                        {
                            preFilterList.get(i).remove(filterIndex);
                            bFilterPresent =true;
                        }
                        else
                        {
                            errCode = RFIDResults.RFID_FILTER_INVALID_INDEX;
                        }
                    }
                }
                if (!bFilterPresent)
                	errCode = RFIDResults.RFID_FILTER_NO_FILTER;
            }
        }
        return errCode;
    }
    /**
     * Get antenna config for given antenna ID
     * <p>The found config, or the given one if none is found, is kept in rfidGlobalDataAntennaRFConfig.</p>
     * @param antennaID			: 	Antenna ID
     * @param antennaRFConfig	:	Config kept when no config exists for the antenna
     */
     public RFIDResults GetAntennaRfConfig(short antennaID, ANTENNA_RF_CONFIG antennaRFConfig)
     {
          // Assigning the parameter does not reach the caller, so the result is available only
          // through rfidGlobalDataAntennaRFConfig; on a miss the status is CONFIG_GET_FAILED.
          RFIDResults status = RFIDResults.RFID_API_SUCCESS;
          if (antennaRfConfigList != null && antennaRfConfigList.size() > 0 &&
          this.antennaRfConfigList.containsKey(antennaID))
          {
              antennaRFConfig = this.antennaRfConfigList.get(antennaID);
          }
          else
          {
              status = RFIDResults.RFID_CONFIG_GET_FAILED;
          }
          rfidGlobalDataAntennaRFConfig = antennaRFConfig;
          return status;
     }

    /**
     * Get the tag storage settings
     * @return 	    settings	TagStorageSettings
     */
    public TagStorageSettings GetTagStorageSettings()
    {
        
        return tagStorageSettings;
    }
    /**
    *Set tag storage settings
    *@param 		settings 	TagStorageSettings to be set
    */
    public void  SetTagStorageSettings(TagStorageSettings settings) 
    {
     tagStorageSettings = settings;
    }

    public CommunicationStandardInfo getActiveCommunicationStandardInfo() {
        return activeCommunicationStandardInfo;
    }

    public ActiveRegionInfo getActiveRegionInfo() {
        return activeRegionInfo;
    }

    public short[] getAntennaOlioMap() {
        return AntennaOlioMap;
    }

    public TreeMap<Short, ANTENNA_EVENT_TYPE> getAntennaState() {
        return antennaState;
    }

    public int getDebounceTime() {
        return debounceTime;
    }

    public List<GPI> getGpiPorts() {
        return gpiPorts;
    }

    /**
     * Returns the live per-antenna action list that InsertPrefilter fills, not a copy.
     */
    public List<FILTER_ACTION> getM_UserPreFilterActionction() {
        return m_UserPreFilterAction;
    }

    public TreeMap<Integer, TagAccess.Sequence.Operation> getOpSequence() {
        return OpSequence;
    }

    /**
     * Returns the live list; a null slot means that antenna has no filters.
     */
    public List<TreeMap<Integer,PRE_FILTER>> getPreFilterList() {
        return preFilterList;
    }

    public ReaderCapabilities getReaderCapabilities() {
        return readerCapabilities;
    }

    /**
     * Returns the stored report filter RSSI settings.
     * @return the report filter RSSI settings
     */
   public ReportFilterRssi getReportFilterRssi()
    {
       return this.reportFilterRssi;
    }
    /**
     * antennaID must be 1..list size, with no antenna-0 form here; a missing list, an empty list
     * or an antenna with no stored control gives UNKNOWN_ERROR.
     */
    public RFIDResults getSingulationControl(short antennaID,Antennas.SingulationControl sc)
    {
        RFIDResults status = RFIDResults.RFID_API_SUCCESS;
        if(singulationInfoArray == null ||singulationInfoArray.size()==0 ||
                singulationInfoArray.get(antennaID-1).singulationControl==null)
        {
            return RFIDResults.RFID_API_UNKNOWN_ERROR;
        }
        else
        {
                Antennas  antennas = new Antennas(0,readerCapabilities.m_nNumAntennaSupported);
                // sc gets a fresh Action object, and each value is copied into it, so the caller's
                // object does not share the stored Action.
                sc.Action =new Antennas.SingulationControl().Action;
                sc.Action.setInventoryState(singulationInfoArray.get(antennaID-1).singulationControl.Action.getInventoryState());
                sc.Action.setPerformStateAwareSingulationAction(singulationInfoArray.get(antennaID-1).singulationControl.Action.isPerformStateAwareSingulationActionSet());
                sc.Action.setSLFlag(singulationInfoArray.get(antennaID-1).singulationControl.Action.getSLFlag());
                sc.setSession(singulationInfoArray.get(antennaID-1).singulationControl.getSession());
                sc.setTagPopulation(singulationInfoArray.get(antennaID-1).singulationControl.getTagPopulation());
                sc.setTagTransitTime(singulationInfoArray.get(antennaID-1).singulationControl.getTagTransitTime());
        }
        return  status;
    }
    public List<SingulationControlInfo> getSingulationInfoArray() {
        return singulationInfoArray;
    }
    public TriggerInfo getTriggerInfo()
    {
        return triggerInfo;
    }

    public ENUM_DUTY_CYCLE getUserDutyCycle() {
        return duty_cycle;
    }
    public UserNVM getUserNVM() {
        return userNVM;
    }
    public UserNVM getUserNVM2() {
        return userNVM2;
    }

    public List<FILTER_ACTION> getUserPreFilterAction() {
        return userPreFilterAction;
    }

    public String getVersionInfo()
    {
        return SdkVersion.sdk_version;
    }

    public boolean isBrandIDCheckEnable() {
        return IsBrandIDCheckEnable;
    }

    public void setActiveCommunicationStandardInfo(CommunicationStandardInfo activeCommunicationStandardInfo) {
        this.activeCommunicationStandardInfo = activeCommunicationStandardInfo;
    }

    public void setActiveRegionInfo(ActiveRegionInfo activeRegionInfo) {
        this.activeRegionInfo = activeRegionInfo;
    }

    public void setAntennaOlioMap(short[] antennaOlioMap) {
        AntennaOlioMap = antennaOlioMap;
    }

    public void setAntennaState(TreeMap<Short, ANTENNA_EVENT_TYPE> antennaState) {
        this.antennaState = antennaState;
    }

    public void setBrandIDCheckEnable(boolean brandIDCheckEnable) {
        IsBrandIDCheckEnable = brandIDCheckEnable;
    }

    public void setDebounceTime(int debounceTime) {
        this.debounceTime = debounceTime;
    }

    public void setGpiPorts(List<GPI> gpiPorts) {
        this.gpiPorts = gpiPorts;
    }

    public void setM_UserPreFilterActionction(List<FILTER_ACTION> m_UserPreFilterAction) {
        this.m_UserPreFilterAction = m_UserPreFilterAction;
    }

    public void setPreFilterList(List<TreeMap<Integer, PRE_FILTER>> preFilterList) {
        this.preFilterList = preFilterList;
    }

    public void setReaderCapabilities(ReaderCapabilities readerCapabilities) {
        this.readerCapabilities = readerCapabilities;
    }

    public void setReportFilterRssi(ReportFilterRssi reportFilterRssi) {
        this.reportFilterRssi = reportFilterRssi;
    }

    /**
     * Antenna 0 stores the same control object on every antenna, so later changes to that object
     * show on all of them. A non-zero antenna needs an entry at antennaID-1, which the
     * constructor's empty list lacks until an antenna-0 call or setSingulationInfoArray adds one.
     */
    public RFIDResults setSingulationControl(short antennaID, Antennas.SingulationControl singulationControl)
    {
        RFIDResults status = RFIDResults.RFID_API_SUCCESS;
        boolean isTagInventoryStateAwareSingulationSupported = readerCapabilities.isTagInventoryStateAwareSingulationSupported();
        if(singulationControl.Action.isPerformStateAwareSingulationActionSet() && !isTagInventoryStateAwareSingulationSupported )
        {
            return RFIDResults.RFID_API_PARAM_ERROR;
        }
        if(antennaID == 0)
        {
            // A non-empty list must already hold an entry for every antenna; an empty list gets
            // one new entry appended per antenna below.
            if(singulationInfoArray!= null && singulationInfoArray.size() > 0)
            {
                for(short i=0;i<readerCapabilities.getNumAntennaSupported();i++)
                {
                    // readerDefaults false marks the antenna as holding a control set through this
                    // method.
                    singulationInfoArray.get(i).readerDefaults =false;
                    singulationInfoArray.get(i).singulationControl=singulationControl;
                }
            }
            else
            {
                for(short i=0;i<readerCapabilities.getNumAntennaSupported();i++)
                {
                    singulationInfoArray.add(new SingulationControlInfo());
                    singulationInfoArray.get(i).readerDefaults =false;
                    singulationInfoArray.get(i).singulationControl=singulationControl;
                }
            }
        }
        else
        {
            singulationInfoArray.get(antennaID-1).readerDefaults =false;
            singulationInfoArray.get(antennaID-1).singulationControl=singulationControl;
        }
        return status;
    }
    public void setSingulationInfoArray(List<SingulationControlInfo> singulationInfoArray) {
        this.singulationInfoArray = singulationInfoArray;
    }

    public void setTriggerInfo(TriggerInfo triggerInfo) {
        this.triggerInfo = triggerInfo;
    }

    public RFIDResults setUserDutyCycle(ENUM_DUTY_CYCLE duty_cycle) {

        // A null duty cycle is refused and the previous value is kept.
        if (duty_cycle==null)
            return RFIDResults.RFID_API_PARAM_ERROR;
        this.duty_cycle = duty_cycle;
        return RFIDResults.RFID_API_SUCCESS;
    }

    public void setUserNVM(UserNVM userNVM) {
        this.userNVM = userNVM;
    }
    public void setUserNVM2(UserNVM userNVM2) {
        this.userNVM2 = userNVM2;
    }
    public void setUserPreFilterAction(List<FILTER_ACTION> userPreFilterAction) {
        this.userPreFilterAction = userPreFilterAction;
    }
    /**
     * Replaces OpSequence with the given map; later AddOperationToAccessSequence calls write into
     * that map.
     */
    public void getOpSequence(TreeMap<Integer, TagAccess.Sequence.Operation> opSequence) {
        this.OpSequence = opSequence;
    }

    CommunicationStandardInfo activeCommunicationStandardInfo;
    ActiveRegionInfo activeRegionInfo;

}
