package com.example.webview

import android.webkit.JavascriptInterface

/**
 * The app's interface in the site's pages, added to the WebView under [DriverScripts.BRIDGE]; each
 * call the scripts make is handed on to [listener].
 */
class DriverJsBridge(private val listener: DriverJsListener) {
    @JavascriptInterface
    fun onOrdersScanned(ordersJson: String) = listener.onOrdersScanned(ordersJson)

    @JavascriptInterface
    fun onPinEnteredInWeb(pin: String) = listener.onPinEnteredInWeb(pin)

    @JavascriptInterface
    fun onAutoLoginTriggered() = listener.onAutoLoginTriggered()

    @JavascriptInterface
    fun onActiveCountChanged(count: Int) = listener.onActiveCountChanged(count)
}
