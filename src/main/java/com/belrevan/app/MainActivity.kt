/*
 * Hosts the app as a full-screen WebView that loads the site_url resource and exposes
 * AndroidInterface to its JavaScript. On creation the activity registers itself as the shared
 * instance, requests the FCM token, and sets up notification permission and channels. It also
 * copies any intentPath extra from a tapped notification into Store for the page to collect. The
 * channel ids declared here are the ones FirebaseService posts to. Back presses walk the WebView
 * history while it has somewhere to go.
 */
package com.belrevan.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {
    companion object {
        const val CHANNEL_HEADSUP = "channel_headsup"
        const val CHANNEL_SUMMARY = "channel_summary"
        @Volatile
        private var currentActivity: MainActivity? = null;
        fun getInstance(): MainActivity {
            return currentActivity ?: MainActivity();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = this;
        enableEdgeToEdge()

        // The token arrives asynchronously, so a page that asks early gets an empty string from
        // getFcmToken.
        initFcm()
        initNotification()

        // Stored before setContent, so the page can fetch it through getIntentPath once loaded.
        if(intent.hasExtra("intentPath")) {
            val intentPath = intent.getStringExtra("intentPath")
            Store.put("INTENT_PATH", intentPath);
        }

        setContent {
            MyWebView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears only when this instance is still the registered one, since a newer activity may
        // already have replaced it in onCreate.
        if(currentActivity == this) currentActivity = null
    }

    fun initNotification() {
        val REQ_NOTIF = 1001
        // Below Android 13 notifications need no runtime grant, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // request permission (shows system dialog)
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
            }
        }

        // Channels and groups exist only from Android O; recreating an existing id just updates
        // its name and description, so repeating this on each onCreate is harmless.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Create groups
            val g1 = NotificationChannelGroup("GROUP_GENERAL", "اطلاعیه‌های عمومی")
            val g2 = NotificationChannelGroup("GROUP_CHANNELS", "کانال ها")
            nm.createNotificationChannelGroup(g1)
            nm.createNotificationChannelGroup(g2)

            // Channel HEADSUP (heads-up notifications)
            val headsupChannel = NotificationChannel(
                CHANNEL_HEADSUP,
                "Headsup",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "نمایش شناور"
                setShowBadge(true)
                group = "GROUP_CHANNELS"
            }
            nm.createNotificationChannel(headsupChannel)

            // Low importance keeps the group summary quiet, while the high-importance channel lets
            // each message pop up.
            val summaryChannel = NotificationChannel(
                CHANNEL_SUMMARY,
                "Summery",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "نمایش خلاصه"
                setShowBadge(true)
                group = "GROUP_CHANNELS"
            }
            nm.createNotificationChannel(summaryChannel)
        }
    }

    fun initFcm() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task->
            if (!task.isSuccessful) {
                Log.d("XDebug", "FCM token fetch failed: ${task.exception}")
                return@addOnCompleteListener
            }

            val token = task.result
            Store.put("FCM_TOKEN",token);
            Log.d("XDebug", "FCM token fetch success: $token")
        }
    }
}

/** Shows the site, whose URL is the string resource site_url. */
@Composable
fun MyWebView() {
    AdvancedWebView(stringResource(R.string.site_url)) {}
}

@Composable
fun AdvancedWebView(url: String, onWebViewReady: (WebView) -> Unit) {
    val context = LocalContext.current
    // remember keeps one WebView across recompositions, so history and page state survive.
    val webView = remember { WebView(context) }
    val canGoBack = remember { mutableStateOf(false) }

    onWebViewReady(webView)
    // Remote debugging is enabled only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled(
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    )
    // Runs on every recomposition; adding under the same name replaces the earlier object.
    webView.addJavascriptInterface(AndroidInterface(), "AndroidInterface")

    // One-time setup of settings, cookies and the client that tracks back navigation
    LaunchedEffect(Unit) {
        webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.loadsImagesAutomatically = true
            overScrollMode = View.OVER_SCROLL_NEVER
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            CookieManager.getInstance().flush()
            // canGoBack is refreshed on each page start and finish, so BackHandler is enabled only
            // while goBack has somewhere to go.
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    canGoBack.value = webView.canGoBack()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    Log.d("XDebug", "onPageFinished" + webView.canGoBack())
                    canGoBack.value = webView.canGoBack()
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    Log.d("XDebug", "onPageFinished   " + webView.copyBackForwardList().currentIndex)
                    // Returning false lets the WebView load every link itself rather than handing
                    // it to another app.
                    return false
                }
            }
        }
    }

    // Keyed on url, so the page reloads only when the URL changes, not on every recomposition.
    LaunchedEffect(url) {
        webView.loadUrl(url)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
    }

    // When disabled, the press falls through to the activity's default back handling.
    BackHandler(enabled = canGoBack.value) {
        webView.goBack()
        if (!webView.canGoBack()) {
            canGoBack.value = false
        }
    }
}
