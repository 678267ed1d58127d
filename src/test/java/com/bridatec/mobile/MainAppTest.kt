/*
 * Checks under Robolectric that the application and main activity start through the React Native
 * and Expo entry points, and that the back press works differently by API level. The first test
 * reads values that singleton objects recorded during startup, so the runner must create the
 * application before the test body runs. The second test changes the static SDK level and must put
 * it back.
 */
package com.bridatec.mobile

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainAppTest {
  @Test
  fun startsTheAppThroughReactNativeAndExpo() {
    // The cast fails unless the runner built MainApplication; the two checks after it read values
    // set while that application was created.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)

    // setup() runs create, start and resume, so the activity has registered with the splash
    // manager and built its delegate before these checks.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(activity, SplashScreenManager.registeredActivity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.isNewArchitectureEnabled)
    assertEquals("main", wrapper.mainComponentName)
    assertTrue((wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled)
    // The delegate takes its host from the application in onCreate, so both must be the same
    // instance, not a second host.
    assertSame(app.reactHost, wrapper.delegate.reactHost)

    // A copy is passed so that assertSame proves this exact object was forwarded to the
    // dispatcher.
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)
  }

  @Test
  fun backMovesTheTaskBackOnApi30AndRunsTheDefaultOnNewerApis() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // The finally block restores the level, so the second half runs at the runner's own SDK.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // At API 30 back is expected to move the task back without finishing the activity.
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // Built after the level is restored, this activity takes the default back path, which finishes
    // it.
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }
}
