/*
 * Drives MainActivity and DriverScreen under Robolectric with the Compose test rule, acting as the
 * driver does: opening settings, typing in dialogs and clicking buttons by their text. WebView
 * callbacks are fired by hand through the shadow WebView. The checks cover start-up (orders
 * channel, service start, notification permission), page progress and errors, PIN storage,
 * settings kept across view models, and the new-order alert with and without notifications.
 */
package com.example

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.notification.NotificationHelper
import com.example.security.SecureStorage
import com.example.service.DriverBackgroundService
import com.example.ui.DriverUiState
import com.example.ui.DriverViewModel
import java.security.Security
import keystore.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Opens the settings sheet through the top bar's icon, found by its content description.
     */
    private fun openSettings() = compose.onNodeWithContentDescription("الإعدادات").performClick()

    @Test
    fun job1_opensScreenStartsServiceAndAsksForNotifications() {
        val activity = launchMainActivity(allowNotifications = false)
        compose.onNodeWithText(activity.getString(R.string.driver_title)).assertIsDisplayed()
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(NotificationHelper.CHANNEL_ORDERS)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        val serviceName = DriverBackgroundService::class.java.name
        // nextStartedService takes the next pending start, so the check at the end proves a second
        // start after the permission was granted.
        assertEquals(serviceName, shadowOf(app).nextStartedService.component?.className)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The grant is passed to the activity by hand, as the system's permission dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(serviceName, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun job2_showsDriverPageWithProgressErrorRetryAndMessages() {
        val activity = launchMainActivity()
        val webView = activity.webView
        val shadowWebView = shadowOf(webView)
        assertEquals(DriverUiState().driverDashboardUrl, shadowWebView.lastLoadedUrl)
        compose.onNodeWithText("الطلبات النشطة: 0").assertIsDisplayed()

        shadowWebView.webChromeClient.onProgressChanged(webView, 40)
        // Progress 40 is shown as 0.4 of a 0–1 range, since DriverScreen divides by 100.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()
        shadowWebView.webViewClient.onPageFinished(webView, shadowWebView.lastLoadedUrl)
        // After the page finishes, no bar at that value is left.
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertCountEquals(0)

        // A main-frame request, so DriverScreen shows the error instead of ignoring it.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowWebView.lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowWebView.webViewClient.onReceivedError(webView, request, error)
        compose.onNodeWithText("ERR_NAME_NOT_RESOLVED", substring = true).assertIsDisplayed()
        // Retry must both clear the error row and reload the WebView exactly once.
        compose.onNodeWithText("إعادة المحاولة").performClick()
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertCountEquals(0)
        compose.onNodeWithText("ERR_NAME_NOT_RESOLVED", substring = true).assertDoesNotExist()
        assertEquals(1, shadowWebView.reloadInvocations)

        activity.viewModel.clearPin()
        compose.onNodeWithText("تمت إزالة رمز الدخول المحفوظ").assertIsDisplayed()
        // Advancing the test clock by 10 seconds must be enough for the message to be cleared from
        // state.
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitForIdle()
        assertNull(activity.viewModel.uiState.value.infoMessage)
    }

    @Test
    fun job5_pinIsSetInTheDialogKeptEncryptedAndCleared() {
        launchMainActivity()
        openSettings()
        compose.onNodeWithText("تعيين رمز الدخول").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("حفظ").performClick()

        // Checks the raw preferences: pin_iv must not be the literal "FALLBACK", and no stored
        // value may contain the typed PIN.
        val prefs = app.getSharedPreferences("ibla_driver_secure_prefs", 0)
        assertNotEquals("FALLBACK", prefs.getString("pin_iv", null))
        assertFalse(prefs.all.values.any { it.toString().contains("4321") || it.toString() == "NDMyMQ==" })
        assertEquals("4321", SecureStorage(app).getPin())

        openSettings()
        compose.onNodeWithText("تغيير رمز الدخول").performClick()
        // The clear button in the PIN dialog must remove the stored PIN.
        compose.onNodeWithText("مسح").performClick()
        assertNull(SecureStorage(app).getPin())
    }

    @Test
    fun job6_settingsAreKeptAcrossStartsAndTestAlertNotifies() {
        launchMainActivity()
        openSettings()
        compose.onNodeWithText("تسجيل الدخول التلقائي").performClick()
        compose.onNodeWithText("تنبيه صوتي").performClick()
        // A new DriverViewModel reads settings back from storage. The two switches clicked are now
        // off, and the untouched vibration setting stays on.
        val restarted = DriverViewModel(app).uiState.value
        assertFalse(restarted.isAutoLoginEnabled)
        assertFalse(restarted.isSoundAlertEnabled)
        assertTrue(restarted.isVibrateAlertEnabled)

        compose.onNodeWithText("إرسال تنبيه تجريبي").performClick()
        // The test alert posts exactly one notification, titled like a real order's.
        assertTrue(postedNotifications().single().title.startsWith("طلب جديد R"))
    }

    @Test
    fun job7_newOrderAlertShowsTheOrderAndIsDismissed() {
        val activity = launchMainActivity()
        activity.viewModel.triggerTestAlert()
        val order = activity.viewModel.uiState.value.activeNewOrder!!
        compose.onNodeWithText("طلب جديد ${order.id}").assertIsDisplayed()
        // Each field of the test order must appear in the dialog; substring matching allows for
        // the labels in front of them.
        for (text in listOf("سامي خالد (تجريبي)", "+963 900 000 000", "الحسكة - شارع السوق المركزي", "65,000 ل.س")) {
            compose.onNodeWithText(text, substring = true).assertIsDisplayed()
        }
        compose.onNodeWithText("حسناً").performClick()
        compose.onNodeWithText("طلب جديد ${order.id}").assertDoesNotExist()
        assertNull(activity.viewModel.uiState.value.activeNewOrder)
    }

    @Test
    fun pinRules_blankPinClearsAndAPinSavedWithoutAKeyIsStillRead() {
        newProcess()
        val viewModel = DriverViewModel(app)
        viewModel.savePin("2468")
        // A blank PIN clears the one saved before it instead of being stored.
        viewModel.savePin("   ")
        assertFalse(viewModel.uiState.value.hasSavedPin)
        assertNull(SecureStorage(app).getPin())

        // With the AndroidKeyStore provider removed, a PIN saved then must still be read back
        // after newProcess().
        Security.removeProvider("AndroidKeyStore")
        SecureStorage(app).savePin("1357")
        newProcess()
        assertEquals("1357", SecureStorage(app).getPin())
    }

    @Test
    fun alertsOff_showsTheDialogButPostsNoNotification() {
        val activity = launchMainActivity()
        // With both alerts off, the in-app dialog still appears, but no notification is posted.
        activity.viewModel.toggleSoundAlert(false)
        activity.viewModel.toggleVibrateAlert(false)
        activity.viewModel.triggerTestAlert()
        compose.onNodeWithText("حسناً").assertIsDisplayed()
        assertTrue(postedNotifications().isEmpty())
    }
}
