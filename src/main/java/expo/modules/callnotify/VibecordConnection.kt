package expo.modules.callnotify

import android.content.Context
import android.telecom.Connection
import android.telecom.DisconnectCause

/**
 * Self-managed Telecom connection for an incoming call.
 *
 * Answer / reject / disconnect callbacks are forwarded to [CallCoordinator].
 */
class VibecordConnection(private val context: Context) : Connection() {
  init {
    // Self-managed means Telecom shows no call UI for this connection; the app supplies it.
    connectionProperties = PROPERTY_SELF_MANAGED
    audioModeIsVoip = true
    // The connection reaches Telecom already in the ringing state.
    setRinging()
  }

  /** User answered: open the app. */
  override fun onAnswer() {
    // The connection is marked active and destroyed at once. Telecom sees the call answered and
    // ended, and the app takes over.
    setActive()
    destroy()
    CallCoordinator.onTelecomAnswer(context)
  }

  /** User declined the ringing call. */
  override fun onReject() {
    setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
    destroy()
    CallCoordinator.onTelecomDecline(context)
  }

  /** Local hangup. */
  override fun onDisconnect() {
    setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    destroy()
    CallCoordinator.onTelecomDecline(context)
  }

  /** System aborted the connection. */
  override fun onAbort() {
    // Unlike reject and disconnect, an abort is not reported to CallCoordinator.
    setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
    destroy()
  }

  /** Ends the connection as rejected. */
  fun finishRejected() {
    // Unlike onReject, this does not call back into CallCoordinator.
    setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
    destroy()
  }

  /** Ends the connection as disconnected by the remote side. */
  fun finishRemote() {
    setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
    destroy()
  }

  override fun onShowIncomingCallUi() {
    // Nothing to do here.
  }
}
