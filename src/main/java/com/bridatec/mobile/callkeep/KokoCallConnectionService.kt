/*
 * Hosts the incoming connections that Telecom requests and keeps them in a shared map keyed by
 * call uuid. The companion methods let the notification receiver reach a connection and let the
 * connection remove itself.
 */
package com.bridatec.mobile.callkeep

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class KokoCallConnectionService : ConnectionService() {
  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle,
    request: ConnectionRequest
  ): Connection {
    val extras = request.extras ?: Bundle()
    // A random uuid is used only when the request lacks one.
    val uuid = extras.getString(EXTRA_CALL_UUID) ?: UUID.randomUUID().toString()
    val connection = KokoCallConnection(applicationContext, uuid, extras)

    // The connection is stored before it starts ringing, so notification actions for this uuid can
    // find it.
    connections[uuid] = connection
    connection.setInitializing()
    connection.setRinging()

    return connection
  }

  override fun onCreateIncomingConnectionFailed(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?
  ) {
    Log.w(TAG, "Incoming Android call connection failed.")
    val uuid = request?.extras?.getString(EXTRA_CALL_UUID)
    if (uuid != null) {
      connections.remove(uuid)
    }
  }

  companion object {
    private val connections = ConcurrentHashMap<String, KokoCallConnection>()

    /**
     * For an unknown or already removed uuid, answer, reject and remove do nothing.
     */
    fun answer(uuid: String) {
      connections[uuid]?.onAnswer()
    }

    fun reject(uuid: String) {
      connections[uuid]?.onReject()
    }

    fun remove(uuid: String) {
      connections.remove(uuid)
    }
  }
}
