/*
 * Turns a scheduled-call push payload into a ringing self-managed telecom call and drives the UI
 * around it. displayIncomingCall registers the phone account and asks TelecomManager for an
 * incoming call, carrying the call ids in the extras. KokoCallConnectionService then creates a
 * KokoCallConnection, whose onShowIncomingCallUi comes back to showIncomingCallUi. That method
 * either starts KokoIncomingCallActivity directly or posts a call notification whose id is derived
 * from the call uuid, so cancelIncomingCallUi can remove it later. After an answer,
 * openCallActivity opens the app's chat screen in call mode, and foreground handoff marks let an
 * answer the app already handled skip that step.
 */
package com.bridatec.mobile.callkeep

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.bridatec.mobile.R
import java.net.URL
import java.util.UUID
import kotlin.math.abs

object KokoAndroidCallManager {
  /**
   * True only when both keys hold exactly these strings; a missing key or any other value,
   * including a different letter case, gives false.
   */
  fun isCallMessage(data: Map<String, String>): Boolean {
    return data["type"] == "scheduled_call" && data["androidCallUi"] == "true"
  }

  /**
   * Returns false when sessionId is missing or blank, or when any step up to addNewIncomingCall
   * throws. True only means the request was accepted; the ringing UI appears later through the
   * connection service. A missing callId or uuid gets a generated value, and the caller name falls
   * back from callerName to title to a fixed name.
   */
  fun displayIncomingCall(context: Context, data: Map<String, String>): Boolean {
    val sessionId = data["sessionId"]?.takeIf { it.isNotBlank() } ?: return false
    val callId = data["callId"]?.takeIf { it.isNotBlank() } ?: "call_${System.currentTimeMillis()}"
    val uuid = data["uuid"]?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    val callerName = data["callerName"]?.takeIf { it.isNotBlank() }
      ?: data["title"]?.takeIf { it.isNotBlank() }
      ?: "Koko AI"
    val callerAvatarUrl = data["callerAvatarUrl"]?.takeIf { it.isNotBlank() }
    val source = data["source"]?.takeIf { it.isNotBlank() } ?: "scheduled"

    try {
      val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      val accountHandle = getPhoneAccountHandle(context)
      // Registration is repeated on every call. If MANAGE_OWN_CALLS is not granted it is skipped,
      // and any SecurityException from addNewIncomingCall lands in the handler below.
      ensurePhoneAccount(context, telecomManager, accountHandle)

      // KokoCallConnectionService reads EXTRA_CALL_UUID from these request extras and
      // KokoCallConnection reads the rest, so the keys must match on both sides.
      val extras = Bundle()
      extras.putString(EXTRA_CALL_UUID, uuid)
      extras.putString(EXTRA_CALL_ID, callId)
      extras.putString(EXTRA_SESSION_ID, sessionId)
      extras.putString(EXTRA_CALLER_NAME, callerName)
      extras.putString(EXTRA_CALLER_AVATAR_URL, callerAvatarUrl)
      extras.putString(EXTRA_SOURCE, source)
      // The caller name is used as the scheme-specific part of the tel address, e.g. tel:Koko AI
      // for the default name.
      extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("tel", callerName, null))

      telecomManager.addNewIncomingCall(accountHandle, extras)
      return true
    } catch (error: SecurityException) {
      Log.w(TAG, "Missing permission for incoming call UI.", error)
    } catch (error: Exception) {
      Log.w(TAG, "Unable to display incoming Android call UI.", error)
    }

    return false
  }

  /**
   * Call this before the app answers a call itself. KokoCallConnection.onAnswer consumes the mark
   * and then skips opening the chat screen.
   */
  fun markForegroundAnswerHandoff(uuid: String) {
    foregroundAnswerHandoffs.add(uuid)
  }

  /**
   * The remove result tells whether a mark was present, and removing it means one mark is used up
   * by one answer.
   */
  fun consumeForegroundAnswerHandoff(uuid: String): Boolean {
    return foregroundAnswerHandoffs.remove(uuid)
  }

  fun showIncomingCallUi(context: Context, uuid: String, extras: Bundle) {
    // A copy goes into the intent, so later changes to the intent's extras do not reach the
    // connection's own bundle.
    val intentExtras = Bundle(extras)
    val callActivityIntent = KokoIncomingCallActivity.createIntent(
      context,
      uuid,
      intentExtras,
      null
    )

    // From Android 10 a launch from the background is dropped without an exception, so outside the
    // foreground the notification, whose full-screen intent the system may launch, is shown instead.
    val processState = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(processState)
    // Importance grows as the process becomes less visible, so any value above
    // IMPORTANCE_FOREGROUND means the app is not in front. Below Android 10 the direct launch is
    // always tried first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      processState.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    ) {
      showIncomingCallNotification(context, uuid, extras, callActivityIntent)
      return
    }

    try {
      // A launch that is refused with an exception falls back to the notification as well.
      context.startActivity(callActivityIntent)
    } catch (error: Exception) {
      Log.w(TAG, "Direct incoming call activity launch failed; falling back to notification.", error)
      showIncomingCallNotification(context, uuid, extras, callActivityIntent)
    }
  }

  /**
   * Posts the ongoing ringing notification. The body and the full-screen intent open the call
   * activity without an action, Answer opens it with ACTION_ANSWER, and Decline sends
   * ACTION_REJECT to KokoCallActionReceiver, which rejects the connection.
   */
  private fun showIncomingCallNotification(
    context: Context,
    uuid: String,
    extras: Bundle,
    fullScreenIntent: Intent
  ) {
    // On Android 8 and later the channel must exist before notify, or the notification is not
    // shown.
    ensureCallNotificationChannel(context)
    val callerName = extras.getString(EXTRA_CALLER_NAME) ?: "Koko AI"
    val strings = localizedCallStrings()
    val soundUri = incomingCallSoundUri()

    val intentExtras = Bundle(extras)
    val answerActivityIntent = KokoIncomingCallActivity.createIntent(
      context,
      uuid,
      intentExtras,
      ACTION_ANSWER
    )

    val rejectIntent = KokoCallActionReceiver.createIntent(
      context,
      uuid,
      intentExtras,
      ACTION_REJECT
    )

    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag()
    // The four pending intents use notificationId through notificationId + 3 as request codes. The
    // full-screen and content intents wrap the same Intent, so without distinct codes they would
    // resolve to one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its extras.
    val notificationId = getNotificationId(uuid)
    val fullScreenPendingIntent = PendingIntent.getActivity(
      context,
      notificationId,
      fullScreenIntent,
      pendingFlags
    )
    val contentPendingIntent = PendingIntent.getActivity(
      context,
      notificationId + 1,
      fullScreenIntent,
      pendingFlags
    )
    val rejectPendingIntent = PendingIntent.getBroadcast(
      context,
      notificationId + 2,
      rejectIntent,
      pendingFlags
    )
    val answerPendingIntent = PendingIntent.getActivity(
      context,
      notificationId + 3,
      answerActivityIntent,
      pendingFlags
    )
    val customHeadsUpContentView = buildIncomingCallNotificationView(
      context,
      callerName,
      strings,
      rejectPendingIntent,
      answerPendingIntent
    )

    val notification = NotificationCompat.Builder(context, CALL_NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(R.drawable.koko_call_notification_small_icon)
      .setContentTitle(callerName)
      .setContentText(strings.notificationText)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setSound(soundUri)
      .setVibrate(CALL_VIBRATION_PATTERN)
      .setOnlyAlertOnce(false)
      .setCustomHeadsUpContentView(customHeadsUpContentView)
      .setFullScreenIntent(fullScreenPendingIntent, true)
      .setContentIntent(contentPendingIntent)
      .build()
    // Keep the ringtone repeating until the user responds.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    // Without notification permission notify throws SecurityException here, and the call activity
    // is then started directly instead.
    try {
      NotificationManagerCompat.from(context).notify(notificationId, notification)
    } catch (error: SecurityException) {
      Log.w(TAG, "Missing notification permission for incoming call UI.", error)
      context.startActivity(fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }

  /**
   * Builds the heads-up layout: caller name, subtitle, the app icon as a badge, and a one-letter
   * avatar. For example, "anna" gives "A", and an empty name gives "K". The two buttons carry the
   * decline and answer intents along with their accessibility labels.
   */
  private fun buildIncomingCallNotificationView(
    context: Context,
    callerName: String,
    strings: CallStrings,
    rejectPendingIntent: PendingIntent,
    answerPendingIntent: PendingIntent
  ): RemoteViews {
    val remoteViews = RemoteViews(context.packageName, R.layout.koko_incoming_call_notification)
    remoteViews.setTextViewText(R.id.koko_call_caller_name, callerName)
    remoteViews.setTextViewText(R.id.koko_call_subtitle, strings.notificationText)
    remoteViews.setImageViewResource(R.id.koko_call_avatar_badge, context.applicationInfo.icon)
    remoteViews.setTextViewText(
      R.id.koko_call_avatar_fallback,
      callerName.firstOrNull()?.uppercaseChar()?.toString() ?: "K"
    )
    remoteViews.setOnClickPendingIntent(R.id.koko_call_decline_button, rejectPendingIntent)
    remoteViews.setOnClickPendingIntent(R.id.koko_call_answer_button, answerPendingIntent)
    remoteViews.setContentDescription(R.id.koko_call_decline_button, strings.declineAccessibilityLabel)
    remoteViews.setContentDescription(R.id.koko_call_answer_button, strings.answerAccessibilityLabel)
    return remoteViews
  }

  fun cancelIncomingCallUi(context: Context, uuid: String) {
    // Uses the same uuid-to-id mapping as showIncomingCallNotification, so it removes the
    // notification posted for that uuid. Cancelling when no notification is shown does nothing.
    NotificationManagerCompat.from(context).cancel(getNotificationId(uuid))
  }

  fun openCallActivity(context: Context, sessionId: String, callId: String, source: String) {
    val uri = Uri.Builder()
      .scheme("bridatec")
      .authority("chat")
      .appendQueryParameter("sessionId", sessionId)
      .appendQueryParameter("mode", "call")
      .appendQueryParameter("callId", callId)
      .appendQueryParameter("source", source)
      .build()

    val intent = Intent(Intent.ACTION_VIEW, uri)
    // Setting the package keeps the intent inside this app. NEW_TASK is required when starting
    // from a non-activity context, and CLEAR_TOP together with SINGLE_TOP reuses a running chat
    // activity instead of stacking a new one.
    intent.`package` = context.packageName
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
  }

  /**
   * Runs before every call notification. Recreating an existing channel only updates its name and
   * description; sound, vibration and the DND setting stay as first created or as the user changed
   * them.
   */
  private fun ensureCallNotificationChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val strings = localizedCallStrings()
    val soundUri = incomingCallSoundUri()
    val audioAttributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    val channel = NotificationChannel(
      CALL_NOTIFICATION_CHANNEL_ID,
      strings.channelName,
      NotificationManager.IMPORTANCE_HIGH
    )
    channel.description = strings.channelDescription
    channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
    channel.enableVibration(true)
    channel.vibrationPattern = CALL_VIBRATION_PATTERN
    channel.setSound(soundUri, audioAttributes)
    channel.setBypassDnd(true)
    notificationManager.createNotificationChannel(channel)
  }

  private fun getNotificationId(uuid: String): Int {
    // The remainder keeps the sign of the hash, so abs is applied after it, giving an offset from
    // 0 to 9999. For example, a hashCode of -123456 gives -3456 and then 3456. Different uuids can
    // map to the same id.
    return CALL_NOTIFICATION_ID_BASE + abs(uuid.hashCode() % 10000)
  }

  /**
   * Downloads and decodes the image on the calling thread. Returns null for a null or blank url,
   * for any exception, and when the data cannot be decoded.
   */
  fun loadBitmap(url: String?): Bitmap? {
    if (url.isNullOrBlank()) return null

    return try {
      URL(url).openStream().use { stream ->
        BitmapFactory.decodeStream(stream)
      }
    } catch (error: Exception) {
      Log.w(TAG, "Failed to load caller avatar.", error)
      null
    }
  }

  /**
   * Registers the self-managed account on each call. On Android 8 and later nothing is registered
   * unless MANAGE_OWN_CALLS is granted. An IllegalArgumentException from registration is logged
   * and ignored.
   */
  @SuppressLint("MissingPermission")
  private fun ensurePhoneAccount(
    context: Context,
    telecomManager: TelecomManager,
    accountHandle: PhoneAccountHandle
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS)
      if (permission != PackageManager.PERMISSION_GRANTED) {
        Log.w(TAG, "MANAGE_OWN_CALLS is not granted.")
        return
      }
    }

    val account = PhoneAccount.Builder(accountHandle, "Koko AI")
      .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
      .build()

    try {
      telecomManager.registerPhoneAccount(account)
    } catch (error: IllegalArgumentException) {
      Log.d(TAG, "Phone account is already registered.")
    }
  }

  /**
   * Always returns the same handle for this app, tied to KokoCallConnectionService, so
   * registration and addNewIncomingCall refer to one account.
   */
  private fun getPhoneAccountHandle(context: Context): PhoneAccountHandle {
    return PhoneAccountHandle(
      ComponentName(context, KokoCallConnectionService::class.java),
      ACCOUNT_ID
    )
  }

  private fun pendingIntentImmutableFlag(): Int {
    return PendingIntent.FLAG_IMMUTABLE
  }
}
