// The app's start on this machine: Robolectric stands in for Android. It launches the package's
// launcher activity as Android does, prints the modules that the host registered with their
// functions and events, then runs the example, which calls functions by name as the app's
// JavaScript does and prints each result and event.
package com.daltanix.yonetim

import android.app.Activity
import com.daltanix.yonetim.example.Example
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

object Start {
  @JvmStatic
  fun main(args: Array<String>) {
    val result = JUnitCore.runClasses(AppRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
class AppRun {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(launch.component!!.className) as Class<out Activity>
    val controller = Robolectric.buildActivity(type, launch).setup()
    val activity = controller.get() as ReactActivity
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    println("Started ${type.name}, component \"${wrapper.delegate.loadedComponent}\"")
    val registry = wrapper.appContext.registry
    registry.definitions.forEach { (name, definition) ->
      println("Module $name")
      println("  functions: ${definition.functions.keys.joinToString()}")
      println("  events: ${definition.events.joinToString()}")
    }
    Example(registry, activity).run()
    controller.pause().stop().destroy()
    println("MainActivity destroyed")
  }
}
