package expo.modules.callnotify

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

/**
 * The self-managed call ConnectionService.
 *
 * Creates a [VibecordConnection] for each incoming call and reports creation
 * results to [CallCoordinator].
 */
class VibecordConnectionService : ConnectionService() {
  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?,
  ): Connection {
    val connection = VibecordConnection(applicationContext)
    // The coordinator gets its reference before Telecom receives the connection.
    CallCoordinator.onConnectionCreated(connection)
    return connection
  }

  /**
   * Telecom calls this instead of onCreateIncomingConnection when it won't place the call. No
   * connection reaches the coordinator then.
   */
  override fun onCreateIncomingConnectionFailed(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?,
  ) {
    // No connection was created; nothing to destroy.
    CallCoordinator.onTelecomCreateFailed()
  }
}
