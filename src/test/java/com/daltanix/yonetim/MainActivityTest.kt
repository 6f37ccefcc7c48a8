/*
 * Builds and resumes MainActivity under Robolectric, then checks it through its React delegate
 * wrapper. The checks cover launch reaching the "main" component and the app's three Expo modules,
 * activity lifecycle steps reaching the IdChip module while a chip read is pending, and back press
 * depending on the SDK level. The field initialisers build a fresh activity for each test, so the
 * wrapper's app context and module registry belong to that activity.
 */
package com.daltanix.yonetim

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Looper
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import java.util.logging.Level
import java.util.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() drives create, start and resume, so each test begins with a resumed activity that it
   * can then pause, resume or destroy through this controller.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper

  @Test
  fun `launch starts component main and the host creates the app's modules`() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.delegate.loadedComponent)
    // Compared as a list, so the order of the module names matters as well as the set.
    assertEquals(listOf("IdChip", "UhfRfid", "ZebraPrinter"), wrapper.appContext.registry.definitions.keys.toList())
    // IdChip's OnCreate silenced the passport libraries' logging.
    assertEquals(Level.OFF, Logger.getLogger("org.jmrtd").level)
  }

  @Test
  fun `resume and destroy reach the modules, so a pending read gets reader mode back and is then settled`() {
    // Both the hardware flag and the package's NFC feature are set, so the default adapter exists
    // and the module sees a phone with NFC.
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    val adapter = NfcAdapter.getDefaultAdapter(activity)
    shadowOf(adapter).setEnabled(true)
    val read = wrapper.appContext.registry.call(
      "IdChip", "readChip",
      mapOf("documentNumber" to "L898902C3", "birthDate" to "1974-08-12", "expiryDate" to "2030-04-15",
        "challenge" to "AAECAwQFBgc="),
    )
    // Idling the main looper lets work the module posted there run before the lifecycle steps
    // begin.
    shadowOf(Looper.getMainLooper()).idle()
    // Android turns reader mode off when the activity leaves the foreground.
    controller.pause()
    adapter.disableReaderMode(activity)
    // Reader mode was switched off by hand, so finding it on after resume shows the module turned
    // it back on.
    controller.resume()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(adapter).isInReaderMode)
    assertFalse(read.settled)
    // Destroying the activity settles the still-pending read with a Cancelled client failure
    // instead of leaving the promise open.
    controller.pause().stop().destroy()
    assertEquals("Cancelled", (read.value as Map<*, *>)["clientFailure"])
  }

  @Test
  fun `back press on Android 11 and below moves the task to the back`() {
    // With SDK_INT forced to R, back press is expected to leave the activity running rather than
    // finishing it.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }

  @Test
  fun `back press on newer Android takes the default path`() {
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
