/*
 * Runs DriverBackgroundService under Robolectric against a DeliverySite server and checks its
 * effects from outside. These include logins and driver-page fetches counted by the site,
 * notifications on the orders channel, and the order IDs kept in SecureStorage. Each test points
 * the app at the site through the driver.site.url system property. The After step destroys every
 * service still tracked and stops the site, so no poller outlives its test.
 */
package com.example

import android.app.Notification
import android.content.Intent
import android.webkit.CookieManager
import com.example.notification.NotificationHelper
import com.example.security.SecureStorage
import com.example.service.DriverBackgroundService
import com.example.util.CookiePersistenceHelper
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import site.DeliverySite

@RunWith(RobolectricTestRunner::class)
class DriverBackgroundServiceTest {
    private val site = DeliverySite(0, "2580")
    /**
     * Every controller a test starts is added here, and one the test destroys itself is removed,
     * so stop() destroys each exactly once.
     */
    private val services = mutableListOf<ServiceController<DriverBackgroundService>>()
    /**
     * Both orders carry the same status text that DriverScripts checks for a new order.
     */
    private val first = DeliverySite.Order("R100001", "أحمد علي", "+963 911 111 111", "الحسكة - حي المفتي", "20,000 ل.س", "جديد")
    private val second = DeliverySite.Order("R100002", "ليلى حسن", "+963 922 222 222", "قامشلو - الحي الغربي، SHOP123", "35,000 ل.س", "جديد")

    @Before
    fun pointTheAppAtTheSite() {
        System.setProperty("driver.site.url", site.url())
        newProcess()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        services.forEach { it.destroy() }
        site.stop()
        System.clearProperty("driver.site.url")
    }

    private fun intent(action: String) = Intent(app, DriverBackgroundService::class.java).setAction(action)

    private fun startService() = Robolectric.buildService(DriverBackgroundService::class.java, intent(DriverBackgroundService.ACTION_START))
        .create().startCommand(0, 1).also { services += it }

    /**
     * Only posts on the orders channel count, so any other notification the service posts is
     * ignored.
     */
    private fun orderNotifications() = postedNotifications().filter { it.channelId == NotificationHelper.CHANNEL_ORDERS }

    /**
     * Polls every 50 ms and fails with "timed out" after 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun job8_logsInWithTheSavedPinAndNotifiesEachOrderOnce() {
        site.addOrder(first)
        site.addOrder(second)
        SecureStorage(app).savePin("2580")
        val service = startService()
        waitUntil { orderNotifications().size >= 2 }
        val texts = orderNotifications().associate { it.title to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals("أحمد علي - الحسكة - حي المفتي - 20,000 ل.س", texts["طلب جديد R100001"])
        assertEquals("ليلى حسن - قامشلو - الحي الغربي، SHOP123 - 35,000 ل.س", texts["طلب جديد R100002"])
        // Exactly one login has happened by the time both orders are notified.
        assertEquals(1, site.logins.get())

        val pages = site.driverPages.get()
        // Sends a second ACTION_START to the running service. An unchanged page count over the
        // next 500 ms is taken to mean no second polling loop began.
        service.withIntent(intent(DriverBackgroundService.ACTION_START)).startCommand(0, 2) // adds no second loop
        Thread.sleep(500)
        assertEquals(pages, site.driverPages.get())

        service.destroy().also { services -= it }
        // A fresh service fetches the page again, yet the count must stay at 2, because orders
        // already notified are not notified again across service instances.
        startService() // a new service polls at once and notifies no order twice
        waitUntil { site.driverPages.get() > pages }
        // Gives any late notification from that fetch time to appear before counting.
        Thread.sleep(300)
        assertEquals(2, orderNotifications().size)
    }

    @Test
    fun alertsOff_notifiesNothingButRemembersTheOrders() {
        site.addOrder(first)
        site.addOrder(second)
        SecureStorage(app).apply { savePin("2580"); setSoundAlertEnabled(false); setVibrateAlertEnabled(false) }
        startService()
        // Waits on the stored IDs rather than on notifications: with both alerts off, the orders
        // must still be recorded as known.
        waitUntil { SecureStorage(app).getKnownOrderIds() == setOf(first.id, second.id) }
        assertTrue(orderNotifications().isEmpty())
    }

    @Test
    fun wrongPin_logsInOnceAndStops() {
        SecureStorage(app).savePin("1111")
        startService()
        // After the first login attempt, 500 ms more must bring no retry with the rejected PIN.
        waitUntil { site.logins.get() >= 1 }
        Thread.sleep(500)
        assertEquals(1, site.logins.get())
    }

    @Test
    fun actionStop_stopsTheService() {
        val service = startService()
        service.withIntent(intent(DriverBackgroundService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun job9_cookiesPersistedOnPauseAreRestoredAndReachTheService() {
        site.addOrder(first)
        // The driver logs in on the page, and the WebView keeps the session cookie.
        val client = OkHttpClient()
        val loginPage = client.newCall(Request.Builder().url("${site.url()}/index.php?_url=%2Fdriver").build()).execute().body!!.string()
        val csrf = Regex("name=\"_csrf\" value=\"([^\"]+)\"").find(loginPage)!!.groupValues[1]
        val login = Request.Builder().url("${site.url()}/index.php?_url=%2Fdriver%2Flogin")
            .post(FormBody.Builder().add("code", "2580").add("_csrf", csrf).build()).build()
        // Keeps only the name=value part of Set-Cookie, the form CookieManager.setCookie takes.
        val session = client.newCall(login).execute().header("Set-Cookie")!!.substringBefore(";")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        CookieManager.getInstance().setCookie(CookiePersistenceHelper.BASE_URL, session)
        // Pausing the activity must save the WebView's cookies so they survive the clear below.
        activity.pause()

        CookieManager.getInstance().removeAllCookies(null) // the process ends
        startService() // no PIN is saved: only the restored session passes the login page
        waitUntil { orderNotifications().size == 1 }
        // The one login is the test's own OkHttp login above, so the service reached the orders
        // only through the restored cookie.
        assertEquals(1, site.logins.get())
    }
}
