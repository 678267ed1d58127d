/*
 * Tests the incoming-call path from end to end under Robolectric. A push map is reported to
 * Telecom as a self-managed call, and the shadow TelecomManager has the connection service build a
 * KokoCallConnection. The ringing activity, heads-up notification, action receiver and static
 * answer and reject calls are then checked against that connection's state. Calls are matched by
 * the uuid extra, so each test uses its own uuid, and ring must run before screen because screen
 * reads the extras of the last reported call. Idling the main looper runs posted and delayed work.
 */
package com.bridatec.mobile.callkeep

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bridatec.mobile.MainActivity
import com.bridatec.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KokoCallTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The shadow records incoming calls and registered accounts; allowIncomingCall makes the
   * connection service build the connection.
   */
  private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
  private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

  @Before
  fun grantOwnCalls() {
    // Every test starts with this permission so the phone account can be registered; the account
    // test revokes it again.
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
  }

  /**
   * The smallest call push. Every test shares session s1 and call c1, which the chat link checked
   * in assertOpensChat carries.
   */
  private fun push(uuid: String) = mapOf(
    "type" to "scheduled_call", "androidCallUi" to "true", "sessionId" to "s1",
    "callId" to "c1", "uuid" to uuid, "callerName" to "alice",
  )

  /** The push shown as a call, and Telecom creating its connection, as on a phone. */
  private fun ring(uuid: String): KokoCallConnection {
    // displayIncomingCall only reports the call; allowIncomingCall then runs
    // onCreateIncomingConnection, and the cast requires the service's own connection type.
    assertTrue(KokoAndroidCallManager.displayIncomingCall(app, push(uuid)))
    return telecom.allowIncomingCall(telecom.lastIncomingCall) as KokoCallConnection
  }

  /**
   * Builds the ringing activity without starting it. action selects the answer or reject entry
   * that notification launches use.
   */
  private fun screen(uuid: String, action: String? = null): ActivityController<KokoIncomingCallActivity> =
    Robolectric.buildActivity(
      KokoIncomingCallActivity::class.java,
      KokoIncomingCallActivity.createIntent(app, uuid, telecom.lastIncomingCall.extras, action),
    )

  /**
   * Walks the tree depth first, parent before children, so list order follows layout order: on the
   * ringing screen, text 0 is the avatar initial and text 1 the caller name.
   */
  private fun views(view: View): List<View> {
    val group = view as? ViewGroup ?: return listOf(view)
    return listOf(view) + (0 until group.childCount).flatMap { views(group.getChildAt(it)) }
  }

  private fun textViews(activity: KokoIncomingCallActivity) =
    views(activity.window.decorView).filterIsInstance<TextView>()

  private fun texts(activity: KokoIncomingCallActivity) = textViews(activity).map { it.text.toString() }

  /**
   * Matching by content description also checks the label text, such as the German answer label.
   */
  private fun button(activity: KokoIncomingCallActivity, label: String) =
    views(activity.window.decorView).first { it is ImageView && it.contentDescription == label }

  /**
   * A chat launch must be a VIEW intent on the deep link built from s1, c1 and the scheduled
   * source, and it must resolve to MainActivity.
   */
  private fun assertOpensChat(started: Intent?) {
    assertEquals(Intent.ACTION_VIEW, started!!.action)
    assertEquals("bridatec://chat?sessionId=s1&mode=call&callId=c1&source=scheduled", started.dataString)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
  }

  @Test
  fun callPushIsReportedToTelecomAsSelfManagedCall() {
    assertTrue(KokoAndroidCallManager.isCallMessage(push("u3")))
    // Reporting must register exactly one self-managed account, as single() requires, and copy the
    // push fields into extras under koko.call keys.
    assertTrue(KokoAndroidCallManager.displayIncomingCall(app, push("u3")))

    val account = app.getSystemService(TelecomManager::class.java)!!.getPhoneAccount(telecom.selfManagedPhoneAccounts.single())
    assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
    val extras = telecom.lastIncomingCall.extras
    assertEquals("u3", extras.getString("koko.call.UUID"))
    assertEquals("c1", extras.getString("koko.call.ID"))
    assertEquals("s1", extras.getString("koko.call.SESSION_ID"))
    assertEquals("alice", extras.getString("koko.call.CALLER_NAME"))
    assertEquals("scheduled", extras.getString("koko.call.SOURCE"))
  }

  @Test
  fun isCallMessageNeedsBothExactValues() {
    // Matching is exact: a capitalized True, another type, or a missing androidCallUi each fail.
    assertFalse(KokoAndroidCallManager.isCallMessage(push("u") + ("androidCallUi" to "True")))
    assertFalse(KokoAndroidCallManager.isCallMessage(push("u") + ("type" to "call")))
    assertFalse(KokoAndroidCallManager.isCallMessage(push("u") - "androidCallUi"))
  }

  @Test
  fun displayIncomingCallFillsDefaultsAndRefusesWithoutSessionOrTelecom() {
    // A blank callerName falls back to title, a missing callId becomes a generated value starting
    // with call_, a uuid is generated, and the source defaults to scheduled.
    assertTrue(KokoAndroidCallManager.displayIncomingCall(app, mapOf("sessionId" to "s1", "title" to "Bob", "callerName" to " ")))
    val first = telecom.lastIncomingCall.extras
    assertEquals("Bob", first.getString("koko.call.CALLER_NAME"))
    assertTrue(first.getString("koko.call.ID")!!.startsWith("call_"))
    assertFalse(first.getString("koko.call.UUID").isNullOrBlank())
    assertEquals("scheduled", first.getString("koko.call.SOURCE"))
    // With neither callerName nor title, a fixed default name is used.
    assertTrue(KokoAndroidCallManager.displayIncomingCall(app, mapOf("sessionId" to "s1")))
    assertEquals("Koko AI", telecom.lastIncomingCall.extras.getString("koko.call.CALLER_NAME"))

    // A blank or missing sessionId is refused, and so is a context that returns null for every
    // system service, so no Telecom manager is found.
    assertFalse(KokoAndroidCallManager.displayIncomingCall(app, push("u") + ("sessionId" to " ")))
    assertFalse(KokoAndroidCallManager.displayIncomingCall(app, push("u") - "sessionId"))
    val noTelecom = object : ContextWrapper(app) {
      override fun getSystemService(name: String): Any? = null
    }
    assertFalse(KokoAndroidCallManager.displayIncomingCall(noTelecom, push("u")))
    // Two calls, from the two accepted maps; the three refusals added none.
    assertEquals(2, telecom.allIncomingCalls.size)
  }

  @Test
  fun phoneAccountIsRegisteredOnlyWithManageOwnCalls() {
    // Without the permission no account is registered; the return value is not checked here.
    shadowOf(app).denyPermissions(Manifest.permission.MANAGE_OWN_CALLS)
    KokoAndroidCallManager.displayIncomingCall(app, push("u"))
    assertTrue(telecom.selfManagedPhoneAccounts.isEmpty())
  }

  @Test
  fun connectionServiceCreatesRingingSelfManagedConnection() {
    val connection = ring("u4")
    assertEquals(Connection.STATE_RINGING, connection.state)
    // This compares for equality, not a single flag, so self-managed must be the connection's only
    // property.
    assertEquals(Connection.PROPERTY_SELF_MANAGED, connection.connectionProperties)
    assertEquals("alice", connection.callerDisplayName)
    // reject is a static call keyed by uuid, so the service must keep track of the connections it
    // built.
    KokoCallConnectionService.reject("u4")
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
  }

  @Test
  fun failedConnectionIsDropped() {
    // The service builds the connection directly and is then told it failed; a later answer by the
    // same uuid leaves it ringing, so the failed connection is no longer tracked.
    val service = Robolectric.setupService(KokoCallConnectionService::class.java)
    val handle = PhoneAccountHandle(ComponentName(app, KokoCallConnectionService::class.java), "Koko AI")
    val request = ConnectionRequest(handle, null, Bundle().apply { putString("koko.call.UUID", "u4f") })
    val connection = service.onCreateIncomingConnection(handle, request)
    service.onCreateIncomingConnectionFailed(handle, request)
    KokoCallConnectionService.answer("u4f")
    assertEquals(Connection.STATE_RINGING, connection.state)
  }

  @Test
  fun telecomAsksForTheRingingScreen() {
    // In the foreground the ringing screen starts with the uuid and no action, which means plain
    // ringing.
    ring("u5").onShowIncomingCallUi()
    val started = shadowOf(app).nextStartedActivity
    assertEquals(KokoIncomingCallActivity::class.java.name, started.component!!.className)
    assertEquals("u5", started.getStringExtra("koko.call.UUID"))
    assertNull(started.action)

    // In the background the launch would be dropped without an error, so the notification stands in.
    val background = ActivityManager.RunningAppProcessInfo().apply {
      pid = android.os.Process.myPid()
      importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
    }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
    ring("u5b").onShowIncomingCallUi()
    assertNull(shadowOf(app).nextStartedActivity)
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
  }

  @Test
  fun refusedScreenLaunchShowsHeadsUpNotificationThatDeclines() {
    val connection = ring("u5n")
    // Throwing SecurityException from startActivity models a refused launch, which must be caught
    // and answered with the notification.
    val refusing = object : ContextWrapper(app) {
      override fun startActivity(intent: Intent) = throw SecurityException("background launch")
    }
    KokoAndroidCallManager.showIncomingCallUi(refusing, "u5n", telecom.lastIncomingCall.extras)

    val manager = app.getSystemService(NotificationManager::class.java)!!
    // The high-importance channel and FLAG_INSISTENT keep the alert sounding until the user acts;
    // the full-screen intent opens the ringing activity.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("koko_incoming_calls_v2").importance)
    val notification = shadowOf(manager).allNotifications.single()
    assertEquals("koko_incoming_calls_v2", notification.channelId)
    assertTrue(notification.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals(R.drawable.koko_call_notification_small_icon, notification.smallIcon.resId)
    assertEquals(
      KokoIncomingCallActivity::class.java.name,
      shadowOf(notification.fullScreenIntent).savedIntent.component!!.className,
    )
    // Applies the remote heads-up layout to a real view so its texts can be read and its buttons
    // clicked; the initial is the caller name's first letter in upper case, so alice gives A.
    val view = notification.headsUpContentView.apply(app, FrameLayout(app))
    fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
    assertEquals("alice", text(R.id.koko_call_caller_name))
    assertEquals("A", text(R.id.koko_call_avatar_fallback))
    assertEquals("Incoming Koko AI call", text(R.id.koko_call_subtitle))
    assertEquals("Answer call", view.findViewById<View>(R.id.koko_call_answer_button)!!.contentDescription)

    // The click queues work; idling the main looper runs it, after which the call is disconnected
    // and the notification removed.
    view.findViewById<View>(R.id.koko_call_decline_button)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  @Test
  fun ringingScreenRingsOverLockScreenAndShowsTheCaller() {
    ring("u6")
    val activity = screen("u6").setup().get()
    // showWhenLocked and turnScreenOn put the screen over the keyguard; repeat index 0 loops the
    // vibration pattern from its start until it is stopped.
    assertTrue(shadowOf(activity).showWhenLocked)
    assertTrue(shadowOf(activity).turnScreenOn)
    assertTrue(vibrator.isVibrating)
    assertEquals(0, vibrator.repeat)
    // Exactly three texts in tree order: initial, name, subtitle.
    assertEquals(listOf("A", "alice", "Incoming call"), texts(activity))
    assertNotNull(button(activity, "Decline call"))
  }

  @Test
  fun ringingScreenFollowsThemeAndLanguageAndNeedsAUuid() {
    ring("u6t")
    val light = screen("u6t").setup().get()
    // The name colour follows the theme. setTheme is called before setup so onCreate sees
    // Theme_Material, which gives white.
    assertEquals(Color.rgb(17, 24, 39), textViews(light)[1].currentTextColor)
    val dark = screen("u6t").apply { get().setTheme(android.R.style.Theme_Material) }.setup().get()
    assertEquals(Color.WHITE, textViews(dark)[1].currentTextColor)

    val locale = Locale.getDefault()
    try {
      // The locale is read when the screen is built. German in any region gets German strings,
      // Brazilian Portuguese falls back to English, and finally restores the default locale.
      Locale.setDefault(Locale("de", "AT"))
      val german = screen("u6t").setup().get()
      assertEquals("Eingehender Anruf", texts(german).last())
      assertNotNull(button(german, "Annehmen"))
      Locale.setDefault(Locale("pt", "BR"))
      assertEquals("Incoming call", texts(screen("u6t").setup().get()).last())
    } finally {
      Locale.setDefault(locale)
    }

    // Without the uuid extra, the activity finishes at once.
    val noUuid = Robolectric.buildActivity(KokoIncomingCallActivity::class.java, Intent(app, KokoIncomingCallActivity::class.java)).setup().get()
    assertTrue(noUuid.isFinishing)
  }

  @Test
  fun ringingScreenShowsTheAvatarFromItsUrl() {
    // A file URI to a drawable in the source tree, resolved from the working directory, so no
    // network is needed.
    val url = java.io.File("src/main/res/drawable/ic_launcher.png").toURI().toString()
    assertTrue(KokoAndroidCallManager.displayIncomingCall(app, push("u6a") + ("callerAvatarUrl" to url)))
    val activity = screen("u6a").setup().get()
    val avatar = views(activity.window.decorView).filterIsInstance<ImageView>().first()
    // The avatar loads off the main thread, so this polls for up to 5 seconds and idles the main
    // looper on each pass; once the image shows, the initial is hidden.
    val deadline = System.currentTimeMillis() + 5000
    while (avatar.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertEquals(View.VISIBLE, avatar.visibility)
    assertEquals(View.GONE, textViews(activity)[0].visibility)
  }

  @Test
  fun answerOnTheScreenAnswersAndOpensTheChat() {
    val connection = ring("u7")
    val activity = screen("u7").setup().get()
    button(activity, "Answer call").performClick()

    assertFalse(vibrator.isVibrating)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertOpensChat(shadowOf(app).nextStartedActivity)
    assertNull(shadowOf(app).nextStartedActivity)
    assertTrue(activity.isFinishing)
    // No foreground answer handoff is left pending for this uuid after answering on the screen.
    assertFalse(KokoAndroidCallManager.consumeForegroundAnswerHandoff("u7"))
    // Within 500 ms of looper time, the answered connection is disconnected.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
  }

  @Test
  fun lockedKeyguardHoldsTheAnswerAndCancelRingsAgain() {
    val connection = ring("u7k")
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    // While the keyguard is locked, the answer is held: the call keeps ringing and the vibration
    // stops while the unlock is pending.
    keyguard.setKeyguardLocked(true)
    val activity = screen("u7k").setup().get()
    button(activity, "Answer call").performClick()
    assertEquals(Connection.STATE_RINGING, connection.state)
    assertFalse(vibrator.isVibrating)

    keyguard.setKeyguardLocked(true) // the user backs out of unlocking
    // Reporting the keyguard as locked again counts as a cancelled unlock, so the vibration
    // resumes.
    assertTrue(vibrator.isVibrating)
    assertEquals(Connection.STATE_RINGING, connection.state)

    button(activity, "Answer call").performClick()
    // Unlocking completes the held answer: the call becomes active and the chat opens.
    keyguard.setKeyguardLocked(false)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertOpensChat(shadowOf(app).nextStartedActivity)

    // Answered from the notification, a cancelled unlock leaves the ringing screen to answer from.
    ring("u7l")
    keyguard.setKeyguardLocked(true)
    // Launched with the answer action while locked, the screen waits for the unlock and does not
    // finish.
    val launched = screen("u7l", "koko.call.ACTION_ANSWER").setup().get()
    keyguard.setKeyguardLocked(true) // the user backs out of unlocking
    assertTrue(vibrator.isVibrating)
    assertNotNull(button(launched, "Answer call"))
  }

  @Test
  fun declineOnTheScreenRejectsAndLeavesNoTask() {
    val connection = ring("u8")
    val activity = screen("u8").setup().get()
    button(activity, "Decline call").performClick()

    assertFalse(vibrator.isVibrating)
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    // Decline moves the task back as well as finishing, and starts no chat.
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun notificationLaunchesAnswerOrRejectTheCall() {
    val rejected = ring("u8r")
    // Each action launch finishes the screen right after it rejects or answers; answering also
    // opens the chat.
    assertTrue(screen("u8r", "koko.call.ACTION_REJECT").setup().get().isFinishing)
    assertEquals(Connection.STATE_DISCONNECTED, rejected.state)

    val answered = ring("u7n")
    assertTrue(screen("u7n", "koko.call.ACTION_ANSWER").setup().get().isFinishing)
    assertEquals(Connection.STATE_ACTIVE, answered.state)
    assertOpensChat(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun telecomAnswerOpensTheChatAndDisconnectOrAbortEndTheCall() {
    val answered = ring("u9")
    // Telecom's onAnswer takes the same path as the screen's answer: active, chat opened, then
    // disconnected after 500 ms.
    answered.onAnswer()
    assertEquals(Connection.STATE_ACTIVE, answered.state)
    assertOpensChat(shadowOf(app).nextStartedActivity)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    assertEquals(Connection.STATE_DISCONNECTED, answered.state)

    val disconnected = ring("u9d")
    disconnected.onDisconnect()
    val aborted = ring("u9a")
    aborted.onAbort()
    assertEquals(Connection.STATE_DISCONNECTED, disconnected.state)
    assertEquals(Connection.STATE_DISCONNECTED, aborted.state)
    // Once disconnected, the uuid can no longer be answered, so nothing starts.
    KokoCallConnectionService.answer("u9d")
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun answerWithoutSessionEndsTheCall() {
    // Empty extras mean there is no session, so answering disconnects the call and opens no chat.
    val connection = KokoCallConnection(app, "u9s", Bundle())
    connection.onAnswer()
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun unknownUuidOrActionDoesNothing() {
    val connection = ring("u9x")
    val receiver = KokoCallActionReceiver()
    // An unknown action for a known uuid, and an answer or reject for an unknown uuid, all leave
    // the call ringing.
    receiver.onReceive(app, KokoCallActionReceiver.createIntent(app, "u9x", Bundle(), "koko.call.ACTION_HOLD"))
    receiver.onReceive(app, KokoCallActionReceiver.createIntent(app, "other", Bundle(), "koko.call.ACTION_ANSWER"))
    KokoCallConnectionService.reject("other")
    assertEquals(Connection.STATE_RINGING, connection.state)
  }
}
