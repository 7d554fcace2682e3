package com.belrevan.app

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun AdvancedWebView(url: String, onWebViewReady: (WebView) -> Unit) {
    val context = LocalContext.current
    val webView = remember { WebView(context) }
    val canGoBack = remember { mutableStateOf(false) }

    onWebViewReady(webView)
    WebView.setWebContentsDebuggingEnabled(
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    )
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
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    canGoBack.value = webView.canGoBack()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    Log.d("XDebug\u0653", "onPageFinished" + webView.canGoBack())
                    canGoBack.value = webView.canGoBack()
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    Log.d("XDebug", "onPageFinished   " + webView.copyBackForwardList().currentIndex)
                    return false
                }
            }
        }
    }

    LaunchedEffect(url) {
        webView.loadUrl(url)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
    }

    BackHandler(enabled = canGoBack.value) {
        webView.goBack()
        if (!webView.canGoBack()) {
            canGoBack.value = false
        }
    }
}
