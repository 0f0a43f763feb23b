/*
 * Tests the CallNotify Expo module through the module host, recording its emitted events in order
 * and catching HTTP posts on a local server. A ring starts IncomingCallService, which the test
 * builds from the started intent. The service posts the call notification with a full-screen
 * intent, ringtone, vibration and a self-managed Telecom call. Decline goes through
 * CallActionReceiver with goAsync and posts the grant's token and nonce. Tests also cover repeat
 * wakes, a refused foreground start, cancel and timeout, failed or hung posts, Telecom answer and
 * reject, full-screen permission, and the package-replaced receiver.
 */
package expo.modules.callnotify

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import com.evdedex.vibecord.MainActivity
import com.evdedex.vibecord.host
import com.evdedex.vibecord.launchMain
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CallNotifyTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<String>()
  private val posts = LinkedBlockingQueue<String>()
  private val hang = CountDownLatch(1)
  /**
   * The server binds an ephemeral local port and queues every request body. A request to /hang
   * blocks until hang is released or 10 s pass; every request is answered with 204 and no body.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { x ->
      posts += x.requestBody.reader().readText()
      if (x.requestURI.path == "/hang") hang.await(10, SECONDS)
      x.sendResponseHeaders(204, -1)
      x.close()
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/d"
  private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val tm get() = app.getSystemService(TelecomManager::class.java)

  @Before fun start() {
    launchMain()
    // The listeners are added after launchMain so that the host exists; each event is appended
    // under its name.
    listOf("onRingStart", "onRingStop", "onAnswer", "onDecline").forEach { e -> host.addListener("CallNotify", e) { events += e } }
  }

  @After fun stop() {
    // Cancelling with null ends any ring a test left running, and releasing hang lets a blocked
    // handler return before the server stops.
    call("cancel", null)
    hang.countDown()
    server.stop(0)
  }

  private fun call(f: String, vararg a: Any?) = host.call("CallNotify", f, *a)
  // The JS arguments handle, reqId, nonce become the grant's decline nonce, URL and join token.
  private fun ring(id: String, nonce: String = "n1", to: String = url, token: String? = "tok") =
    call("showIncomingCall", id, "Alice", nonce, to, token)
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Creates the ring service with the intent that was sent, as Android does. */
  private fun runService(refuse: Boolean = false): Notification? {
    // Starting a service only queues it here, so the ring service is built from the queued intent,
    // which also removes it from the queue. With refuse set, startForeground throws, and the last
    // foreground notification is null.
    val c = Robolectric.buildService(IncomingCallService::class.java, shadowOf(app).nextStartedService).create()
    if (refuse) shadowOf(c.get()).setThrowInStartForeground(IllegalStateException("background"))
    return shadowOf(c.startCommand(0, 1).get()).lastForegroundNotification
  }

  /**
   * This fails unless exactly one action is titled Decline.
   */
  private fun decline(n: Notification) = n.actions.single { it.title.toString() == "Decline" }.actionIntent
  /**
   * The grant is read back from the Decline PendingIntent's saved intent, which is what the
   * receiver would get.
   */
  private fun grant(n: Notification) = CallActionReceiver.grantFrom(shadowOf(decline(n)).savedIntent)

  /** Fires the notification's Decline; true once the receiver's goAsync broadcast finished. */
  private fun fireDecline(n: Notification, wait: Boolean = true): () -> Boolean {
    decline(n).send()
    idle()
    val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is CallActionReceiver }.broadcastReceiver
    // goAsync leaves the broadcast open until its pending result finishes; the future's completion
    // marks that.
    val done = { shadowOf(shadowOf(receiver).originalPendingResult).future.isDone }
    // This waits up to about 5 s (500 × 10 ms). With wait false it returns at once, so the caller
    // can check later.
    repeat(500) { if (wait && !done()) Thread.sleep(10) }
    return done
  }

  /** Robolectric 4.18 has no switch for this system answer: the proxy answers [method] with [value]. */
  private fun answer(owner: Any?, cls: Class<*>, field: String, method: String, value: () -> Boolean): Any? {
    val f = cls.getDeclaredField(field).apply { isAccessible = true }
    return f.get(owner).also {
      // The field is replaced with a proxy for its interface, which gives value() for the named
      // boolean method. The old object is returned so the caller can put it back.
      f.set(owner, Proxy.newProxyInstance(f.type.classLoader, arrayOf(f.type)) { _, m, _ -> m.name == method && value() })
    }
  }
  /**
   * This lets Telecom accept incoming calls, so a ring also adds a self-managed call.
   */
  private fun permitCalls() = answer(tm, TelecomManager::class.java, "mTelecomServiceOverride", "isIncomingCallPermitted") { true }

  @Test fun ringsWithTheCallNotificationRingtoneVibrationAndTelecom() {
    permitCalls()
    val players = mutableListOf<android.media.MediaPlayer>()
    // Every data source gets media info, so the shadow MediaPlayer can prepare and play; the
    // create listener collects each player.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
    ring("c1")
    assertEquals(listOf("onRingStart"), events)
    assertEquals(true, call("isRinging"))
    assertEquals("Alice", shadowOf(app).peekNextStartedService().getStringExtra(IncomingCallService.EXTRA_CALLER))
    val n = runService()!!
    idle()
    assertEquals(n, nm.getNotification(4637))
    assertEquals(listOf("incoming-call-v3", "call", "Alice"), listOf(n.channelId, n.category, n.extras.getString(Notification.EXTRA_TITLE)))
    assertNotNull(n.fullScreenIntent)
    assertEquals(setOf("Decline", "Answer"), n.actions.map { it.title.toString() }.toSet())
    assertTrue(players.single().isPlaying && players.single().isLooping)
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    assertTrue(vibrator.isVibrating && vibrator.pattern.contentEquals(longArrayOf(0, 700, 800)))
    // Exactly one phone account is registered, for VibecordConnectionService as self-managed, and
    // the single incoming call uses it.
    val account = shadowOf(tm).allPhoneAccounts.single()
    assertEquals(VibecordConnectionService::class.java.name, account.accountHandle.componentName.className)
    assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
    assertEquals(account.accountHandle, shadowOf(tm).onlyIncomingCall.phoneAccount)
  }

  @Test fun repeatWakesRetagOrAdoptTheGrantWithoutStacking() {
    permitCalls()
    ring("c1")
    val n = runService()!!
    // A repeat ring for the same call retags the posted notification's grant with the new nonce.
    ring("c1", nonce = "n2")
    assertEquals("n2", grant(n)!!.nonce)
    // A different call adopts the same notification and grant rather than stacking a second one.
    ring("c2", nonce = "n3")
    assertEquals("n3", grant(n)!!.nonce)
    call("cancel", "c1")
    // Cancelling c1 keeps the ring going while c2 is still live.
    assertEquals(true, call("isRinging"))
    call("cancel", "c2")
    assertEquals(false, call("isRinging"))
    // Neither repeat wake started the service again or added a Telecom call, and only one
    // start/stop event pair was emitted.
    assertNull(shadowOf(app).nextStartedService)
    assertEquals(1, shadowOf(tm).allIncomingCalls.size)
    assertEquals(listOf("onRingStart", "onRingStop"), events)
  }

  @Test fun refusedRingServiceFallsBackToThePlainNotification() {
    ring("c1")
    // Telecom is not permitted here and the foreground start is refused, so the next ring posts
    // the fallback notification under id 4637.
    assertNull(runService(refuse = true))
    ring("c1", nonce = "n2")
    val n = nm.getNotification(4637)
    assertEquals("incoming-call-fallback", n.channelId)
    assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
    // The fallback notification is insistent, times out after 65 000 ms, and carries the latest
    // nonce, the URL and the token.
    assertEquals(65_000L, n.timeoutAfter)
    assertEquals(listOf("n2", url, "tok"), grant(n)!!.run { listOf(nonce, this.url, joinToken) })
  }

  @Test fun cancelAndTheTimeoutStopTheRing() {
    ring("c1")
    runService()
    call("cancel", "c1")
    assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertNull(nm.getNotification(4637))
    assertEquals(false, call("isRinging"))
    ring("c2")
    // At 64 s the call still rings; the extra second ends it, so the timeout falls between 64 and
    // 65 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64))
    assertEquals(true, call("isRinging"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(false, call("isRinging"))
    assertEquals(listOf("onRingStart", "onRingStop", "onRingStart", "onRingStop"), events)
  }

  @Test fun declineFromTheNotificationPostsTheGrant() {
    ring("c1")
    val finished = fireDecline(runService()!!)
    // The decline posts the join token and the nonce as JSON to the grant's URL.
    assertEquals("""{"token":"tok","decline":"n1"}""", posts.poll(5, SECONDS))
    assertTrue(finished())
    assertEquals(false, call("isRinging"))
    assertNull(nm.getNotification(4637))
    assertEquals(listOf("onRingStart", "onRingStop", "onDecline"), events)
  }

  @Test fun declineWithoutGrantOrWithAFailedOrHungPostStillFinishes() {
    ring("c1", token = null)
    assertTrue(fireDecline(runService()!!)())
    ring("c2", to = "http://127.0.0.1:1/")
    assertTrue(fireDecline(runService()!!)())
    ring("c3", to = url.replace("/d", "/hang"))
    val finished = fireDecline(runService()!!, wait = false)
    // The first body to arrive is the hung call's, so neither the tokenless decline nor the
    // decline to port 1 reached this server.
    assertEquals("""{"token":"tok","decline":"n1"}""", posts.poll(5, SECONDS))
    // Advancing the main looper 8 s lets the receiver finish while the server still holds the
    // request.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    assertTrue(finished())
    // No other post arrived afterwards.
    assertTrue(posts.isEmpty())
  }

  @Test fun telecomAnswerOpensTheAppAndRejectHandsOnTheDecline() {
    permitCalls()
    val telecom = shadowOf(tm)
    ring("c1")
    (telecom.allowIncomingCall(telecom.lastIncomingCall) as VibecordConnection).onAnswer()
    // Answering through Telecom opens MainActivity with vibecord_call_action "answer" and stops
    // the ring.
    val launch = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertEquals("answer", launch.getStringExtra("vibecord_call_action"))
    assertEquals(false, call("isRinging"))
    ring("c2")
    (telecom.allowIncomingCall(telecom.lastIncomingCall) as VibecordConnection).onReject()
    // Reject sends ACTION_POST_DECLINE, and the receiver then posts the grant once the looper
    // idles.
    assertEquals(CallActionReceiver.ACTION_POST_DECLINE, shadowOf(app).broadcastIntents.last().action)
    idle()
    assertEquals("""{"token":"tok","decline":"n1"}""", posts.poll(5, SECONDS))
    ring("c3")
    val held = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
    // Cancelling a ring held by Telecom disconnects the connection with a REMOTE cause.
    call("cancel", "c3")
    assertEquals(DisconnectCause.REMOTE, held.disconnectCause.code)
    assertEquals(Connection.STATE_DISCONNECTED, held.state)
    assertEquals(listOf("onRingStart", "onRingStop", "onAnswer", "onRingStart", "onRingStop", "onDecline", "onRingStart", "onRingStop"), events)
  }

  @Test fun fullScreenIntentPermissionAndSettings() {
    var granted = true
    // NotificationManager's static sService is swapped so that canUseFullScreenIntent follows
    // granted. The finally block restores it, because a static field outlives the test.
    val old = answer(null, NotificationManager::class.java, "sService", "canUseFullScreenIntent") { granted }
    try {
      assertEquals(true, call("canUseFullScreenIntent"))
      granted = false
      assertEquals(false, call("canUseFullScreenIntent"))
    } finally {
      NotificationManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, old)
    }
    call("openFullScreenIntentSettings")
    val i = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, i.action)
    assertEquals("package:com.evdedex.vibecord", i.dataString)
  }

  @Test fun packageReplacedReceiverLogsOnlyTheUpdate() {
    // An explicit broadcast with another action reaches the receiver but logs nothing; only
    // ACTION_MY_PACKAGE_REPLACED logs "app updated".
    app.sendBroadcast(Intent("other").setClass(app, PackageReplacedReceiver::class.java))
    idle()
    assertTrue(ShadowLog.getLogsForTag("VibeCallRing").none { it.msg.startsWith("app updated") })
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    idle()
    assertTrue(ShadowLog.getLogsForTag("VibeCallRing").any { it.msg.startsWith("app updated") })
  }
}
