/*
 * Calls the DriverJsBridge registered on MainActivity's WebView directly, in place of the page
 * scripts. Each test then checks the effects on the screen, on SecureStorage and on posted
 * notifications.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.security.SecureStorage
import com.example.webview.DriverJsBridge
import com.example.webview.DriverScripts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverPageBridgeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One new order with every field, and one delivered order that lacks most fields and is marked
     * not new.
     */
    private val twoOrders = """[
        {"id": "R200001", "customer": "سعاد", "phone": "0933333333", "address": "الحسكة", "amount": "5,000 ل.س", "status": "جديد", "isNew": true},
        {"id": "R200002", "customer": "ليلى", "status": "تم التسليم", "isNew": false}]"""

    private fun bridge(activity: MainActivity) = shadowOf(activity.webView).getJavascriptInterface(DriverScripts.BRIDGE) as DriverJsBridge

    @Test
    fun job3_autoLoginCarriesTheSavedPinAndATypedPinIsKeptOnlyWhenNoneIsSaved() {
        newProcess()
        SecureStorage(app).savePin("2580")
        val activity = launchMainActivity()
        val webView = activity.webView
        // onPageFinished is called by hand, and the saved PIN must appear JSON-quoted in the
        // evaluated script.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"2580\""))

        val bridge = bridge(activity)
        bridge.onAutoLoginTriggered()
        compose.onNodeWithText("جارٍ تسجيل الدخول تلقائياً...").assertIsDisplayed()
        // A PIN typed on the web page must not replace the saved one. Once the saved PIN is
        // cleared, the typed one is kept.
        bridge.onPinEnteredInWeb("1111")
        assertEquals("2580", SecureStorage(app).getPin())
        activity.viewModel.clearPin()
        bridge.onPinEnteredInWeb("1111")
        assertEquals("1111", SecureStorage(app).getPin())
    }

    @Test
    fun job4_ordersOnThePageAlertOnceOnTheNewOne() {
        val activity = launchMainActivity()
        val bridge = bridge(activity)
        bridge.onOrdersScanned(twoOrders)
        bridge.onActiveCountChanged(1)
        compose.onNodeWithText("الطلبات النشطة: 1").assertIsDisplayed()
        compose.onNodeWithText("طلب جديد R200001").assertIsDisplayed()
        // Only the order with isNew true is notified.
        assertEquals(listOf("طلب جديد R200001"), postedNotifications().map { it.title })

        compose.onNodeWithText("حسناً").performClick()
        // The same scan after dismissing brings no new dialog and no second notification, because
        // R200001 is already known.
        bridge.onOrdersScanned(twoOrders)
        compose.onNodeWithText("حسناً").assertDoesNotExist()
        assertEquals(1, postedNotifications().size)
    }

    @Test
    fun malformedJsonChangesNothingAndAnOrderWithoutAnIdIsSkipped() {
        val activity = launchMainActivity()
        val bridge = bridge(activity)
        // dropLast(3) removes the trailing "e}]" and leaves "fals" unclosed, so parsing fails and
        // neither state nor stored IDs may change.
        bridge.onOrdersScanned(twoOrders.dropLast(3))
        assertNull(activity.viewModel.uiState.value.activeNewOrder)
        assertTrue(SecureStorage(app).getKnownOrderIds().isEmpty())

        // The entry with no id is dropped while the rest of the list is still used.
        bridge.onOrdersScanned("""[{"customer": "بلا رقم", "status": "جديد"}, {"id": "R300002", "status": "جديد"}]""")
        assertEquals(listOf("R300002"), activity.viewModel.uiState.value.scannedOrders.map { it.id })
        assertEquals(setOf("R300002"), SecureStorage(app).getKnownOrderIds())
    }
}
