/*
 * Sends the WebView's page-load progress (0 to 100) to the view model after the default handling
 * runs.
 */
package com.example.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

class ProgressChromeClient(private val viewModel: DriverViewModel) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        viewModel.setProgress(newProgress)
    }
}
