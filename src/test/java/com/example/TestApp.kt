package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.ui.DriverViewModel
import keystore.AndroidKeyStoreStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * What a new process has: a KeyStore, and no view-model factory left over from an earlier test's
 * Application (lifecycle keeps the first one it is given in a static).
 */
fun newProcess() {
    AndroidKeyStoreStub.install()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Starts MainActivity as Android does, on a device with a KeyStore and notifications allowed. */
fun launchMainActivity(allowNotifications: Boolean = true): MainActivity {
    newProcess()
    if (allowNotifications) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.viewModel: DriverViewModel get() = ViewModelProvider(this)[DriverViewModel::class.java]

val MainActivity.webView: WebView get() = findWebView(window.decorView)!!

private fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

fun postedNotifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

val Notification.title: String get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
