/*
 * Represents one ringing self-managed telecom call and decides what happens when the system or the
 * app answers, rejects or ends it. Each end path cancels the notification and ends in
 * disconnectAndDestroy, which drops the connection from KokoCallConnectionService's map. An answer
 * does not keep the telecom call; it opens the app's chat screen in call mode and tears the
 * connection down shortly after.
 */
package com.bridatec.mobile.callkeep

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager

class KokoCallConnection(
  private val appContext: Context,
  private val uuid: String,
  private val extras: Bundle
) : Connection() {
  private val mainHandler = Handler(Looper.getMainLooper())

  init {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      connectionProperties = PROPERTY_SELF_MANAGED
    }
    connectionCapabilities = CAPABILITY_MUTE
    setCallerDisplayName(extras.getString(EXTRA_CALLER_NAME) ?: "Koko AI", TelecomManager.PRESENTATION_ALLOWED)
  }

  /**
   * After a foreground handoff, or after the chat screen is opened, teardown is posted 500 ms
   * later on the main thread. Without a sessionId there is nothing to open, so the connection ends
   * at once.
   */
  override fun onAnswer() {
    super.onAnswer()

    setActive()
    KokoAndroidCallManager.cancelIncomingCallUi(appContext, uuid)

    // The app already took over the call in the foreground; only tear down the telecom connection.
    if (KokoAndroidCallManager.consumeForegroundAnswerHandoff(uuid)) {
      mainHandler.postDelayed({ disconnectAndDestroy() }, 500)
      return
    }

    val sessionId = extras.getString(EXTRA_SESSION_ID)

    if (sessionId == null) {
      disconnectAndDestroy()
      return
    }

    val callId = extras.getString(EXTRA_CALL_ID) ?: "call_${System.currentTimeMillis()}"
    val source = extras.getString(EXTRA_SOURCE) ?: "scheduled"
    KokoAndroidCallManager.openCallActivity(appContext, sessionId, callId, source)

    mainHandler.postDelayed({ disconnectAndDestroy() }, 500)
  }

  override fun onReject() {
    super.onReject()
    KokoAndroidCallManager.cancelIncomingCallUi(appContext, uuid)
    disconnectAndDestroy()
  }

  override fun onDisconnect() {
    super.onDisconnect()
    KokoAndroidCallManager.cancelIncomingCallUi(appContext, uuid)
    disconnectAndDestroy()
  }

  override fun onAbort() {
    super.onAbort()
    KokoAndroidCallManager.cancelIncomingCallUi(appContext, uuid)
    disconnectAndDestroy()
  }

  /**
   * The system calls this for a self-managed call that must draw its own ringing UI.
   */
  override fun onShowIncomingCallUi() {
    super.onShowIncomingCallUi()
    KokoAndroidCallManager.showIncomingCallUi(appContext, uuid, extras)
  }

  /**
   * The disconnected state is set before destroy. Removing the connection from the service map
   * stops later answer or reject broadcasts from reaching this instance.
   */
  private fun disconnectAndDestroy() {
    setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    KokoAndroidCallManager.cancelIncomingCallUi(appContext, uuid)
    KokoCallConnectionService.remove(uuid)
    destroy()
  }
}
