/*
 * Runs the app under Robolectric and checks it from the outside: launching MainActivity, its
 * notification channels, WebView setup and back navigation, the values AndroidInterface returns,
 * push data messages turned into a heads-up notification plus a group summary, and SMS Retriever
 * broadcasts shown as toasts. Activities and services are found by resolving intents against the
 * merged manifest rather than named directly, so the manifest declarations are tested too. Before
 * each test, startProcess gives Firebase a fresh default app and empties Store; Glide is torn down
 * after. Work posted to the main thread only runs when idle() drains the main looper.
 */
package com.belrevan.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.view.children
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the system service is looked up on every access; the !! fails the test outright
     * if it is missing.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The shadow exposes every posted notification, looked up by id or listed.
     */
    private val notifications get() = shadowOf(nm)

    @Before
    fun startProcess() {
        // What the device does at process start: FirebaseInitProvider from the merged manifest
        FirebaseApp.clearInstancesForTest()
        // FirebaseApp instances outlive a test in the same JVM, so they are cleared first and the
        // init provider then creates the default app again; its authority must match the package
        // name plus ".firebaseinitprovider".
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$PACKAGE.firebaseinitprovider")
        // Emptied so each test starts without state saved by an earlier one.
        Store.clear()
    }

    @After
    fun tearDown() = Glide.tearDown()

    /** Starts the activity of the manifest's launcher intent, or of the given intent. */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(PACKAGE)!!): ActivityController<MainActivity> {
        // Taking the class name from the resolved intent makes the test fail if the manifest
        // points the intent at another activity; the unchecked cast assumes it is a MainActivity.
        val activity = Class.forName(app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // setup() runs create, start and resume, and idle() then runs what those posted to the
        // main looper.
        return Robolectric.buildActivity(activity as Class<MainActivity>, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search that returns the first WebView in the hierarchy, or null when there is
     * none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    @Test
    fun launch() {
        val activity = start().get()
        // Exactly these two groups, no more.
        assertEquals(setOf("GROUP_GENERAL", "GROUP_CHANNELS"), nm.notificationChannelGroups.map { it.id }.toSet())
        for ((id, importance) in mapOf(MainActivity.CHANNEL_HEADSUP to NotificationManager.IMPORTANCE_HIGH,
                MainActivity.CHANNEL_SUMMARY to NotificationManager.IMPORTANCE_LOW)) {
            assertEquals(importance, nm.getNotificationChannel(id).importance)
            assertEquals("GROUP_CHANNELS", nm.getNotificationChannel(id).group)
        }
        // The notification permission must be among those asked for at launch.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val webView = activity.window.decorView.webView()!!
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidInterface") is AndroidInterface)
        // The first page loaded is the site_url string resource.
        assertEquals(app.getString(R.string.site_url), shadowOf(webView).lastLoadedUrl)
        println("MainActivity is up; its WebView loaded ${shadowOf(webView).lastLoadedUrl}")
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        val activity = start().get()
        val webView = activity.window.decorView.webView()!!
        // The page moves on to a second URL, as a real WebView reports it
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/second")
        webView.loadUrl("http://localhost:8080/second")
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // With two history entries, the first back press goes back to site_url instead of closing
        // the activity.
        assertEquals(app.getString(R.string.site_url), webView.originalUrl)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // With one entry left, the second press finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceModel() {
        start()
        assertEquals(Build.MODEL, AndroidInterface().getDeviceModel())
    }

    @Test
    fun otpHash() {
        start()
        // The signing certificate, as the installer records it
        shadowOf(app.packageManager).getInternalMutablePackageInfo(PACKAGE).signatures = arrayOf(Signature(byteArrayOf(1, 2, 3, 4, 5)))
        assertEquals("i47Uqhr0hbu", AndroidInterface().getOtpHash())
    }

    /** Creates the service that the manifest names for Firebase's messages. */
    @Suppress("UNCHECKED_CAST")
    private fun service(): FirebaseService {
        // Resolving the MESSAGING_EVENT action checks that the manifest's intent filter names the
        // service.
        val name = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(PACKAGE), 0)!!.serviceInfo.name
        return Robolectric.setupService(Class.forName(name) as Class<FirebaseService>)
    }

    @Test
    fun token() {
        // With no Google server the launch's fetch fails, is logged, and the app goes on
        start()
        val failed = { ShadowLog.getLogsForTag("XDebug").any { it.msg.startsWith("FCM token fetch failed") } }
        // Polls at most 100 times, 50 ms apart, so up to about 5 s, draining the main looper each
        // time so a failure callback posted there can log.
        repeat(100) { if (!failed()) Thread.sleep(50).also { idle() } }
        assertTrue(failed())
        // A failed fetch leaves the token empty.
        assertEquals("", AndroidInterface().getFcmToken())
        val service = service()
        service.onNewToken("tok-1")
        assertEquals("tok-1", AndroidInterface().getFcmToken())
        // An empty token does not overwrite the one already held.
        service.onNewToken("")
        assertEquals("tok-1", AndroidInterface().getFcmToken())
    }

    /** Hands the service a data message on a background thread, as Firebase does. */
    private fun receive(vararg data: Pair<String, String>) {
        val service = service()
        // join() makes sure the notifications are posted before the caller asserts on them.
        thread { service.onMessageReceived(RemoteMessage.Builder("to").setData(data.toMap()).build()) }.join()
    }

    private fun largeIconSize(n: Notification) = n.getLargeIcon().loadDrawable(app)!!.run { intrinsicWidth to intrinsicHeight }

    @Test
    fun pushShowsHeadsUpAndGroupSummary() {
        // A 64 by 32 PNG, so a large icon twice as wide as tall can only come from this image,
        // while the launcher icon is square.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free port, read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/i.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        try {
            receive("title" to "Order", "message" to "Shipped", "group" to "orders", "intentPath" to "/orders/7",
                "image" to "http://127.0.0.1:${server.address.port}/i.png")
        } finally {
            // Stopped as soon as receive returns; the icon assertions below still pass, so the
            // image was already fetched inside the joined thread.
            server.stop(0)
        }
        // The summary's id is the group string's hashCode, here "orders".hashCode().
        val summary = notifications.getNotification("orders".hashCode())
        assertEquals(MainActivity.CHANNEL_SUMMARY, summary.channelId)
        assertTrue(summary.flags and Notification.FLAG_GROUP_SUMMARY != 0)
        // single() also checks that exactly one notification besides the summary was posted.
        val headsUp = notifications.allNotifications.single { it !== summary }
        assertEquals(MainActivity.CHANNEL_HEADSUP, headsUp.channelId)
        assertEquals("Order", headsUp.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Shipped", headsUp.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("orders", headsUp.group)
        assertEquals(0, headsUp.flags and Notification.FLAG_GROUP_SUMMARY)
        val (width, height) = largeIconSize(headsUp)
        assertEquals(width, 2 * height)
    }

    @Test
    fun tapOpensMainActivityWithThePathReadOnce() {
        receive("title" to "Order", "group" to "orders", "intentPath" to "/orders/7")
        val older = notifications.allNotifications.first().contentIntent
        // The clock moves on before the second message; sending the older PendingIntent afterwards
        // checks that the second message did not replace its /orders/7 extra.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        receive("title" to "Order", "group" to "orders", "intentPath" to "/orders/8")
        older.send()
        // The intent the PendingIntent launched is started as a real activity.
        start(shadowOf(app).nextStartedActivity)
        assertEquals("/orders/7", AndroidInterface().getIntentPath())
        // The path is handed out once; a second read returns an empty string.
        assertEquals("", AndroidInterface().getIntentPath())
        // A launch whose intentPath extra is null stores nothing
        start(Intent(app, MainActivity::class.java).putExtra("intentPath", null as String?))
        assertEquals("", AndroidInterface().getIntentPath())
    }

    @Test
    fun pushWithoutImageShowsTheLauncherIconAndWithoutDataNothing() {
        // A message with no data posts nothing.
        receive()
        assertTrue(notifications.allNotifications.isEmpty())
        receive("title" to "Order", "group" to "orders")
        val (width, height) = largeIconSize(notifications.allNotifications.first())
        assertEquals(width, height)
    }

    @Test
    fun smsRetrieverStarts() {
        start()
        // Returns true once the retriever was asked to start; idle() lets its result callbacks
        // run.
        assertTrue(AndroidInterface().startSmsRetriever())
        idle()
    }

    @Test
    fun smsReceivedShowsTheMessageOrTheError() {
        // Aimed at the app's own package, so only its receiver gets the broadcast.
        fun broadcast(status: Int) = app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(PACKAGE)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is 123456"))
        broadcast(CommonStatusCodes.SUCCESS)
        idle()
        assertEquals("<#> Your code is 123456", ShadowToast.getTextOfLatestToast())
        broadcast(CommonStatusCodes.TIMEOUT)
        idle()
        // On failure the toast shows "error" and the status code, which for TIMEOUT is 15.
        assertEquals("error 15", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        const val PACKAGE = "com.belrevan.app"
    }
}
