package com.bridatec.mobile

import com.facebook.react.ReactNativeApplicationEntryPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does, with Robolectric as the host, and prints what started.
 * Not a test: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val delegate = activity.reactActivityDelegate
    println("application:    ${activity.application.javaClass.name}")
    println("activity:       ${activity.javaClass.name} (resumed)")
    println("main component: ${delegate.mainComponentName}")
    println("delegate:       ${delegate.javaClass.name}")
    println("release level:  ${ReactNativeApplicationEntryPoint.loadedReleaseLevel}")
  }
}
