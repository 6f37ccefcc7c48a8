/*
 * Exercises the reader state held in RfidGlobalData, both through a reader connected to a
 * simulated RFD40 sled and on bare RfidGlobalData objects. The field initialisers clear the sled
 * pairings, pair one sled, connect the first Bluetooth reader listed and keep its globalData. Each
 * test therefore starts with one connected reader. The tests cover a TagConfirm run and what its
 * stop puts back, pre-filter slots, indexes, actions and limits per antenna, and the rules for
 * singulation, RF config, access sequence and duty cycle.
 */
package com.zebra.rfid.api3

import com.zebra.rfid.sled.Rfd40Sled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class ReaderStateTest {
  private val sled = Rfd40Sled("RFD40")
  private val reader = run {
    // PAIRED is reached through the class, so it is cleared before pairing; that leaves one sled
    // and the reader at index 0.
    Rfd40Sled.PAIRED.clear()
    sled.pair()
    Readers(RuntimeEnvironment.getApplication(), ENUM_TRANSPORT.BLUETOOTH).GetAvailableRFIDReaderList()[0].rfidReader
      .apply { connect() }
  }
  private val data = reader.globalData

  /**
   * Builds a pre-filter for antenna 1 whose bit count is four bits for each hex digit of the
   * pattern ("E280" gives 16), starting at bit 32 of the given bank.
   */
  private fun filter(pattern: String, action: FILTER_ACTION, bank: MEMORY_BANK = MEMORY_BANK.MEMORY_BANK_EPC) =
    PreFilters().PreFilter().apply {
      setAntennaID(1); setTagPattern(pattern); setTagPatternBitCount(pattern.length * 4); setBitOffset(32)
      setMemoryBank(bank); setFilterAction(action)
    }

  @Test
  fun `TagConfirm on the sled reads only the tags that match its pattern, stop restores the session and pre-filters`() {
    val target = "E2801170000002000000AA01"
    // The pre-filter (22 leading F digits: 88 bits) lets the first two through, as the mask does.
    sled.tag(target, -50).tag("E2801170000002000000AA77", -55).tag("E2801170000002000000BB01", -52)
      .tag("300833B2DDD9014000000001", -40)
    // A user pre-filter set before TagConfirm; the asserts after stop expect it back unchanged and
    // alone in the list.
    reader.Actions.PreFilters.add(filter("E280", FILTER_ACTION.FILTER_ACTION_DEFAULT))
    val seen = ConcurrentHashMap.newKeySet<String>()
    reader.Events.setTagReadEvent(true)
    reader.Events.addEventsListener(object : RfidEventsListener {
      // Each read notification drains up to 100 buffered tags; the set ignores repeats across
      // notifications.
      override fun eventReadNotify(e: RfidReadEvents) = reader.Actions.getReadTags(100).forEach { seen += it.tagID }
      override fun eventStatusNotify(e: RfidStatusEvents) = Unit
    })
    // Session S1 is stored first so the final assert can show that stop puts it back after
    // TagConfirm's own run.
    reader.Config.Antennas.setSingulationControl(1, reader.Config.Antennas.getSingulationControl(1).apply { session = SESSION.SESSION_S1 })
    reader.Actions.TagConfirm.perform(target, "FFFFFFFFFFFFFFFFFFFFFF00")
    // The sled reads in the background, so the test waits to let reads arrive before stopping.
    Thread.sleep(300)
    reader.Actions.TagConfirm.stop()
    // BB01 differs from the target inside its first 22 digits and the 3008 tag differs from the
    // first digit, so neither is seen.
    assertEquals(setOf(target, "E2801170000002000000AA77"), seen)
    assertFalse(reader.Actions.TagConfirm.isTagConfirmPerforming)
    assertEquals("E280", reader.Actions.PreFilters.getPreFilter(0).tagPattern)
    assertEquals(1, reader.Actions.PreFilters.length())
    assertEquals(SESSION.SESSION_S1, reader.Config.Antennas.getSingulationControl(1).session)
  }

  @Test
  fun `pre-filters of a four-antenna reader keep their own slots and indexes, within the reader's limit`() {
    // Not set up by a reader: the lists start with one slot per antenna.
    val data = RfidGlobalData().apply { readerCapabilities.m_nNumAntennaSupported = 4; readerCapabilities.m_nMaxNumPreFilters = 8 }
    // preFilterList is indexed by antenna minus one, and a slot can be null once emptied; its keys
    // are the filter indexes that antenna holds.
    fun keys(antenna: Int) = data.preFilterList[antenna - 1]?.keys?.toList()
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(2, filter("E2", FILTER_ACTION.FILTER_ACTION_DEFAULT)))
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(2, filter("E3", FILTER_ACTION.FILTER_ACTION_DEFAULT)))
    assertEquals(listOf(0, 1), keys(2))
    // All four antennas take index 2; 6 filters then leave no room for 4 more.
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(0, filter("E4", FILTER_ACTION.FILTER_ACTION_DEFAULT)))
    assertEquals(RFIDResults.RFID_FILTER_MAX_FILTERS_EXCEEDED, data.AddPrefilter(0, filter("E5", FILTER_ACTION.FILTER_ACTION_DEFAULT)))
    // Antenna 2 holds 0, 1 and the shared 2, and each other antenna holds only index 2.
    assertEquals(listOf(listOf(2), listOf(0, 1, 2), listOf(2), listOf(2)), (1..4).map(::keys))
    // Index 0 removes antenna 1's only filter, whose index is 2, and succeeds; the next add there
    // gets index 3.
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.DeletePrefilters(1, 0))
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(1, filter("E6", FILTER_ACTION.FILTER_ACTION_DEFAULT)))
    assertEquals(listOf(listOf(3), listOf(0, 1, 2), listOf(2), listOf(2)), (1..4).map(::keys))
    // Antenna 0 deletes the index where an antenna holds it; antenna 1's only filter has another.
    assertEquals(RFIDResults.RFID_FILTER_INVALID_INDEX, data.DeletePrefilters(0, 2))
    assertEquals(listOf(listOf(3), listOf(0, 1), null, null), (1..4).map(::keys))
    // Antenna 2 loses index 1 while the others, which lack it, make the result INVALID_INDEX.
    assertEquals(RFIDResults.RFID_FILTER_INVALID_INDEX, data.DeletePrefilters(0, 1))
    assertEquals(listOf(listOf(3), listOf(0), null, null), (1..4).map(::keys))
  }

  @Test
  fun `pre-filters on one antenna share one action and stop at the reader's limit`() {
    // A limit of 3 on the connected reader's globalData, so the third filter on antenna 1 fills
    // it.
    data.readerCapabilities.m_nMaxNumPreFilters = 3
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(1, filter("E2", FILTER_ACTION.FILTER_ACTION_DEFAULT)))
    // A DEFAULT action takes the next filter's action; a different one after that is refused.
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(1, filter("E3", FILTER_ACTION.FILTER_ACTION_STATE_UNAWARE)))
    assertEquals(RFIDResults.RFID_API_PARAM_ERROR, data.AddPrefilter(1, filter("E4", FILTER_ACTION.FILTER_ACTION_STATE_AWARE)))
    // The matching action in the RESERVED bank is also refused as a parameter error.
    assertEquals(RFIDResults.RFID_API_PARAM_ERROR, data.AddPrefilter(1, filter("E4", FILTER_ACTION.FILTER_ACTION_STATE_UNAWARE, MEMORY_BANK.MEMORY_BANK_RESERVED)))
    // Antenna 2 is refused as out of range on this reader.
    assertEquals(RFIDResults.RFID_API_PARAM_OUT_OF_RANGE, data.AddPrefilter(2, filter("E4", FILTER_ACTION.FILTER_ACTION_STATE_UNAWARE)))
    // Antenna 0 adds to every antenna, which here reaches antenna 1: its keys become 0, 1, 2 and
    // fill the limit.
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(0, filter("E5", FILTER_ACTION.FILTER_ACTION_STATE_UNAWARE)))
    assertEquals(RFIDResults.RFID_FILTER_MAX_FILTERS_EXCEEDED, data.AddPrefilter(1, filter("E6", FILTER_ACTION.FILTER_ACTION_STATE_UNAWARE)))
    assertEquals(listOf(0, 1, 2), data.preFilterList[0]!!.keys.toList())
    // Turned off before the delete, so the later STATE_AWARE add is checked against a reader
    // without state-aware singulation.
    data.readerCapabilities.m_bIsTagInventoryStateAwareSingulationSupported = false
    // Index 7 was never given out, so the delete fails without changing anything asserted later.
    assertEquals(RFIDResults.RFID_FILTER_INVALID_INDEX, data.DeletePrefilters(1, 7))
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.DeletePrefilters(1, 0))
    // Cleared, the antenna takes any action again, but state-aware only when the reader supports it.
    assertEquals(RFIDResults.RFID_API_PARAM_ERROR, data.AddPrefilter(1, filter("E2", FILTER_ACTION.FILTER_ACTION_STATE_AWARE)))
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddPrefilter(1, filter("E2", FILTER_ACTION.FILTER_ACTION_DEFAULT)))
  }

  @Test
  fun `RfidGlobalData keeps the reader's singulation, RF config, access sequence and duty cycle`() {
    val sc = reader.Config.Antennas.getSingulationControl(1).apply { setTagPopulation(42) }
    // A copy: the stored control changes only when set.
    assertEquals(0.toShort(), reader.Config.Antennas.getSingulationControl(1).tagPopulation)
    reader.Config.Antennas.setSingulationControl(1, sc)
    assertEquals(42.toShort(), reader.Config.Antennas.getSingulationControl(1).tagPopulation)
    data.readerCapabilities.m_bIsTagInventoryStateAwareSingulationSupported = false
    sc.Action.setPerformStateAwareSingulationAction(true)
    // With state-aware singulation unsupported, a control asking for a state-aware action is
    // refused.
    assertEquals(RFIDResults.RFID_API_PARAM_ERROR, data.setSingulationControl(1, sc))
    // Antenna 2 has no RF config here, so the get reports a failed config read.
    assertEquals(RFIDResults.RFID_CONFIG_GET_FAILED, data.GetAntennaRfConfig(2, ANTENNA_RF_CONFIG()))
    // The reader's config for antenna 1 is the same object as the one at key 1 of
    // antennaRfConfigList.
    assertSame(reader.Config.Antennas.getAntennaRfConfig(1), data.antennaRfConfigList[1])
    // With a limit of 1, the first operation is accepted and numbered 1, and a second one exceeds
    // the limit.
    data.readerCapabilities.m_nMaxNumOperationsInAccessSequence = 1
    val operation = TagAccess.Sequence.Operation()
    assertEquals(RFIDResults.RFID_API_SUCCESS, data.AddOperationToAccessSequence(operation, 0))
    assertEquals(1, operation.m_nOperationIndex)
    assertEquals(RFIDResults.RFID_ACCESS_SEQUENCE_MAX_OP_EXCEEDED, data.AddOperationToAccessSequence(TagAccess.Sequence.Operation(), 0))
    // A null duty cycle is refused, and userDutyCycle reads MAX afterwards.
    assertEquals(RFIDResults.RFID_API_PARAM_ERROR, data.setUserDutyCycle(null))
    assertEquals(ENUM_DUTY_CYCLE.MAX, data.userDutyCycle)
    // Antenna 0 on an object that holds no singulation yet fills one entry per antenna.
    val fresh = RfidGlobalData()
    assertEquals(RFIDResults.RFID_API_SUCCESS, fresh.setSingulationControl(0, Antennas.SingulationControl().apply { setTagPopulation(7) }))
    assertEquals(7.toShort(), fresh.singulationInfoArray[0].singulationControl.tagPopulation)
  }
}
