/*
 * Holds shared settings for the incoming-call notification: intent action and extra keys, the
 * channel id, touch and spacer sizes in dp, a vibration pattern and a concurrent set of strings.
 * Two helpers choose the sound and the text. The sound is the default ringtone URI, falling back
 * to the notification sound. The text is a bundle of labels picked by device language, with
 * English for any language not listed.
 */
package com.bridatec.mobile.callkeep

import android.media.RingtoneManager
import android.net.Uri
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal const val CALL_NOTIFICATION_ID_BASE = 42_000
/**
 * Android fixes a channel's sound, vibration and importance once the channel exists, so changing
 * those settings needs a new channel id.
 */
internal const val CALL_NOTIFICATION_CHANNEL_ID = "koko_incoming_calls_v2"
internal const val ACTION_ANSWER = "koko.call.ACTION_ANSWER"
internal const val ACTION_REJECT = "koko.call.ACTION_REJECT"
internal const val EXTRA_CALLER_NAME = "koko.call.CALLER_NAME"
internal const val EXTRA_CALLER_AVATAR_URL = "koko.call.CALLER_AVATAR_URL"
internal const val EXTRA_CALL_ID = "koko.call.ID"
internal const val EXTRA_CALL_UUID = "koko.call.UUID"
internal const val EXTRA_SESSION_ID = "koko.call.SESSION_ID"
internal const val EXTRA_SOURCE = "koko.call.SOURCE"
internal const val ACCOUNT_ID = "Koko AI"
internal const val TAG = "KokoAndroidCallKeep"
internal const val CALL_ACTION_TOUCH_SIZE_DP = 96
internal const val CALL_ACTION_SPACER_DP = 120
/**
 * In Android's vibration pattern format the first value is the start delay and the rest alternate
 * on and off in milliseconds: buzz 700, pause 450, buzz 700, pause 450, buzz 1100, for 3400 ms in
 * total.
 */
internal val CALL_VIBRATION_PATTERN = longArrayOf(0L, 700L, 450L, 700L, 450L, 1100L)
/**
 * Backed by ConcurrentHashMap, so strings can be added, checked and removed from different threads
 * without extra locking.
 */
internal val foregroundAnswerHandoffs = ConcurrentHashMap.newKeySet<String>()

internal data class CallStrings(
  val notificationText: String,
  val channelName: String,
  val channelDescription: String,
  val status: String,
  val answerAccessibilityLabel: String,
  val declineAccessibilityLabel: String,
)

/**
 * When the ringtone lookup gives null, the default notification sound's URI is used instead.
 */
internal fun incomingCallSoundUri(): Uri =
  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

/**
 * Matches only the language part of the default locale, read afresh on each call. For example,
 * zh-TW and zh-CN both get the "zh" text, while pt-BR falls through to the English set.
 */
internal fun localizedCallStrings(): CallStrings =
  when (Locale.getDefault().language) {
    "de" -> CallStrings(
      notificationText = "Eingehender Koko AI Anruf",
      channelName = "Eingehende Anrufe",
      channelDescription = "Koko AI Anrufbenachrichtigungen",
      status = "Eingehender Anruf",
      answerAccessibilityLabel = "Annehmen",
      declineAccessibilityLabel = "Ablehnen",
    )
    "es" -> CallStrings(
      notificationText = "Llamada entrante de Koko AI",
      channelName = "Llamadas entrantes",
      channelDescription = "Alertas de llamada de Koko AI",
      status = "Llamada entrante",
      answerAccessibilityLabel = "Responder",
      declineAccessibilityLabel = "Rechazar",
    )
    "fr" -> CallStrings(
      notificationText = "Appel entrant de Koko AI",
      channelName = "Appels entrants",
      channelDescription = "Alertes d'appel Koko AI",
      status = "Appel entrant",
      answerAccessibilityLabel = "Répondre",
      declineAccessibilityLabel = "Refuser",
    )
    "ja" -> CallStrings(
      notificationText = "Koko AIから着信中",
      channelName = "着信",
      channelDescription = "Koko AIの通話通知",
      status = "着信中",
      answerAccessibilityLabel = "応答",
      declineAccessibilityLabel = "拒否",
    )
    "ko" -> CallStrings(
      notificationText = "Koko AI 전화가 왔어요",
      channelName = "수신 전화",
      channelDescription = "Koko AI 전화 알림",
      status = "전화가 왔어요",
      answerAccessibilityLabel = "전화 받기",
      declineAccessibilityLabel = "전화 거절",
    )
    "zh" -> CallStrings(
      notificationText = "Koko AI 来电",
      channelName = "来电",
      channelDescription = "Koko AI 通话提醒",
      status = "来电中",
      answerAccessibilityLabel = "接听",
      declineAccessibilityLabel = "拒接",
    )
    else -> CallStrings(
      notificationText = "Incoming Koko AI call",
      channelName = "Incoming calls",
      channelDescription = "Incoming Koko AI call alerts",
      status = "Incoming call",
      answerAccessibilityLabel = "Answer call",
      declineAccessibilityLabel = "Decline call",
    )
  }
