/*
 * Receives call-action broadcasts and forwards them by uuid to the live connection held by
 * KokoCallConnectionService. The incoming call notification's Decline button sends ACTION_REJECT
 * here.
 */
package com.bridatec.mobile.callkeep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

class KokoCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts without a uuid, and actions other than ACTION_ANSWER and ACTION_REJECT, are
    // ignored.
    val uuid = intent.getStringExtra(EXTRA_CALL_UUID) ?: return

    when (intent.action) {
      ACTION_ANSWER -> KokoCallConnectionService.answer(uuid)
      ACTION_REJECT -> KokoCallConnectionService.reject(uuid)
    }
  }

  companion object {
    /**
     * The uuid is put after the copied extras, so it overrides any uuid inside them.
     */
    fun createIntent(context: Context, uuid: String, extras: Bundle, actionName: String): Intent {
      return Intent(context, KokoCallActionReceiver::class.java).apply {
        action = actionName
        putExtras(extras)
        putExtra(EXTRA_CALL_UUID, uuid)
      }
    }
  }
}
