/*
 * Keeps a foreground service running that fetches the driver panel page every 15 seconds, sending
 * cookies from CookiePersistenceHelper and storing every Set-Cookie header each response returns.
 * If the page is the login form and a PIN is stored with auto-login on, it posts the PIN with the
 * page's CSRF token and, on success, fetches the panel again. Otherwise it scans the HTML for
 * order ids and reads customer, phone, address and amount from each id's own slice of the page.
 * Ids not yet in SecureStorage's known set are saved and announced through NotificationHelper.
 * onCreate prepares storage and cookies before any poll, and onDestroy cancels the shared job that
 * runs the loop.
 */
package com.example.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager
import com.example.model.DriverOrder
import com.example.notification.NotificationHelper
import com.example.security.SecureStorage
import com.example.util.CookiePersistenceHelper
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Driven only by the companion's start and stop intents; nothing binds to it.
 */
class DriverBackgroundService : Service() {

    /**
     * Parent of every coroutine in serviceScope, so cancelling it in onDestroy ends the polling
     * loop; Dispatchers.IO suits the blocking execute() calls.
     */
    private val serviceJob: CompletableJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private lateinit var secureStorage: SecureStorage
    private var pollingJob: Job? = null
    
    /**
     * One client serves both the poll and the login; because redirects are followed, the body that
     * is read comes from the final page after any redirects.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    companion object {
        private const val TAG = "DriverBgService"
        // Order IDs: R or POS, then six or more digits or capitals, optionally wrapped in '#'
        private val ORDER_ID_PATTERN = Pattern.compile("(?:#)?((?:R|POS)[0-9A-Z]{6,})(?:#)?")
        // These are getters, so each use rebuilds the URL from the current BASE_URL; _url carries
        // the path with its slashes percent-encoded.
        private val DRIVER_URL get() = "${CookiePersistenceHelper.BASE_URL}/index.php?_url=%2Fdriver"
        private val LOGIN_URL get() = "${CookiePersistenceHelper.BASE_URL}/index.php?_url=%2Fdriver%2Flogin"
        
        const val ACTION_START = "ACTION_START_DRIVER_SERVICE"
        const val ACTION_STOP = "ACTION_STOP_DRIVER_SERVICE"

        // From Android O on, startForegroundService is used, and the service must then call
        // startForeground, which onStartCommand does on the start path.
        fun startService(context: Context) {
            val intent = Intent(context, DriverBackgroundService::class.java).apply {
                action = ACTION_START
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        // Stopping is sent as a start intent carrying ACTION_STOP, so onStartCommand can remove
        // the notification before calling stopSelf.
        fun stopService(context: Context) {
            val intent = Intent(context, DriverBackgroundService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        secureStorage = SecureStorage(this)
        CookiePersistenceHelper.initAndRestore(this)
        NotificationHelper.createNotificationChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path returns before startForeground, so no notice is posted again;
        // START_NOT_STICKY keeps the system from recreating the service.
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Promotes this service to a foreground service
        val notification = NotificationHelper.buildServiceNotification(
            this, 
            "مراقبة الطلبات الجديدة نشطة في الخلفية 🟢"
        )
        startForeground(1001, notification)

        startOrderPollingLoop()

        // When the system recreates the service, it passes a null intent; its action is then not
        // ACTION_STOP, so it takes the start path and polling resumes.
        return START_STICKY
    }

    private fun startOrderPollingLoop() {
        // A start that arrives while the loop runs adds no second loop.
        if (pollingJob?.isActive == true) return
        pollingJob = serviceScope.launch {
            Log.d(TAG, "Order polling loop started")
            // delay sits outside the try, so the CancellationException it throws after serviceJob
            // is cancelled ends the loop instead of being logged.
            while (isActive) {
                try {
                    pollDriverOrders()
                } catch (e: Exception) {
                    Log.e(TAG, "Error in order polling loop", e)
                }
                // Query every 15 seconds
                delay(15_000L)
            }
        }
    }

    /**
     * Makes blocking network calls, so it must run on the IO scope; its work is done through side
     * effects: cookies saved, perhaps a login, perhaps notifications.
     */
    private fun pollDriverOrders() {
        val baseUrl = CookiePersistenceHelper.BASE_URL
        val cookies = CookiePersistenceHelper.getCookies(baseUrl)

        val reqBuilder = Request.Builder()
            .url(DRIVER_URL)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android) CourierApp/1.0")

        if (cookies.isNotBlank()) {
            reqBuilder.header("Cookie", cookies)
        }

        val response = httpClient.newCall(reqBuilder.build()).execute()
        // A missing body becomes empty text, which is not the login page and holds no ids, so the
        // poll then does nothing further.
        val html = response.body?.string() ?: ""
        
        val setCookies = response.headers("Set-Cookie")
        for (cookie in setCookies) {
            CookiePersistenceHelper.saveRawCookieHeader(this, cookie)
        }

        if (isLoginPage(html)) {
            // Session expired. Try background re-login with saved credentials
            val savedPin = secureStorage.getPin()
            // Both a non-blank PIN and the auto-login flag are needed; otherwise the login page is
            // left alone until the next poll.
            if (!savedPin.isNullOrBlank() && secureStorage.isAutoLoginEnabled()) {
                Log.d(TAG, "Login page encountered in background. Performing auto-login with saved PIN...")
                val csrfToken = extractCsrfToken(html)
                val loginSuccess = performBackgroundLogin(baseUrl, csrfToken, savedPin)
                if (loginSuccess) {
                    // Re-fetch driver panel page after login
                    pollDriverOrders()
                    return
                }
            }
        } else {
            // Check orders listed in parsed page
            parseAndNotifyOrders(html)
        }
    }

    /**
     * Treats a page as the login form if it has a field named code (the field the login posts the
     * PIN in) or shows the login heading text.
     */
    private fun isLoginPage(html: String) = html.contains("name=\"code\"") || html.contains("دخول السائق")

    /**
     * Returns the first _csrf value written with name before value, or empty text, in which case
     * the login form omits the field.
     */
    private fun extractCsrfToken(html: String): String {
        val pattern = Pattern.compile("name=\"_csrf\"\\s+value=\"([^\"]+)\"")
        val matcher = pattern.matcher(html)
        return if (matcher.find()) {
            matcher.group(1) ?: ""
        } else ""
    }

    /**
     * Returns true only for a 2xx final response whose body is not the login form; any exception
     * is logged and gives false.
     */
    private fun performBackgroundLogin(baseUrl: String, csrf: String, pin: String): Boolean {
        try {
            val formBuilder = FormBody.Builder()
                .add("code", pin)
            if (csrf.isNotBlank()) {
                formBuilder.add("_csrf", csrf)
            }

            // This request takes its cookies from the WebView's CookieManager; null becomes empty
            // text, and then no Cookie header is sent.
            val cookies = CookieManager.getInstance().getCookie(baseUrl) ?: ""
            val reqBuilder = Request.Builder()
                .url(LOGIN_URL)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) CourierApp/1.0")
                .header("Referer", DRIVER_URL)

            if (cookies.isNotBlank()) {
                reqBuilder.header("Cookie", cookies)
            }

            val request = reqBuilder.post(formBuilder.build()).build()
            // The response is closed by use after its body is read below.
            val response = httpClient.newCall(request).execute()

            val setCookies = response.headers("Set-Cookie")
            for (cookie in setCookies) {
                CookiePersistenceHelper.saveRawCookieHeader(this, cookie)
            }

            // A 2xx answer after redirects counts as success unless it is the login page again, as
            // it is for a wrong PIN; that would otherwise log in again on every re-poll.
            return response.use { it.isSuccessful && !isLoginPage(it.body?.string() ?: "") }
        } catch (e: Exception) {
            Log.e(TAG, "Background login error", e)
            return false
        }
    }

    private fun parseAndNotifyOrders(html: String) {
        // A mutable copy, so that ids added during this pass are skipped again later in the same
        // page as well as in later polls.
        val knownIdsSet = secureStorage.getKnownOrderIds().toMutableSet()
        val foundOrders = mutableListOf<DriverOrder>()

        val matcher = ORDER_ID_PATTERN.matcher(html)

        // Each match adds one entry, so an id that appears twice in the page gives two entries,
        // but the known-set check notifies only once.
        while (matcher.find()) {
            val id = matcher.group(1) ?: continue
            
            // Each order's status and details are read from its own part of the page.
            val part = fromOrder(html, matcher.start(1), id)
            // isNew sets only the status label; whether a notification is sent depends on the id
            // being unknown.
            val isNew = part.contains("جديد")
            val status = if (isNew) "جديد" else "نشط"
            val customer = extractCustomerNearOrder(part, id)
            val phone = extractPhoneNearOrder(part, id)
            val address = extractAddressNearOrder(part, id)
            val amount = extractAmountNearOrder(part, id)

            foundOrders.add(
                DriverOrder(
                    id,
                    customer,
                    phone,
                    address,
                    amount,
                    isNew,
                    status
                )
            )
        }

        // Trigger notifications for unknown new orders
        for (order in foundOrders) {
            if (!knownIdsSet.contains(order.id)) {
                Log.d(TAG, "NEW ORDER DETECTED IN BACKGROUND: ${order.id}")
                knownIdsSet.add(order.id)
                
                // Save in secure pool
                secureStorage.addKnownOrderIds(listOf(order.id))

                // The id is recorded even when both alerts are off, so switching alerts on later
                // does not announce orders that were already seen.
                if (secureStorage.isSoundAlertEnabled() || secureStorage.isVibrateAlertEnabled()) {
                    NotificationHelper.notifyNewOrder(
                        this,
                        order.id,
                        order.customerName,
                        order.address,
                        order.amount
                    )
                }
            }
        }
    }

    /**
     * Takes the text after the class attribute up to the next '<', trimmed; gives empty text when
     * the part has no such element.
     */
    private fun extractCustomerNearOrder(html: String, orderId: String): String {
        // The customer's name, in the element of class "customer" in the order's part.
        val matcher = Pattern.compile("class=\"customer\">([^<]+)").matcher(html)
        return if (matcher.find()) {
            matcher.group(1)?.trim() ?: ""
        } else ""
    }

    private fun extractPhoneNearOrder(html: String, orderId: String): String {
        // An optional +, then a digit and 8 to 15 digits, spaces or hyphens. "0912-345-678"
        // matches. The first match in the order's part is returned.
        val phonePattern = Pattern.compile("(\\+?\\d[\\d\\s-]{8,15})")
        val matcher = phonePattern.matcher(html)
        return if (matcher.find()) {
            matcher.group(1)?.trim() ?: ""
        } else ""
    }

    private fun extractAddressNearOrder(html: String, orderId: String): String {
        // Takes text from either place name up to the next newline or '<', in the order's part.
        val addrPattern = Pattern.compile("(الحسكة[^\n<]+|قامشلو[^\n<]+)")
        val matcher = addrPattern.matcher(html)
        return if (matcher.find()) {
            matcher.group(1)?.trim() ?: ""
        } else ""
    }

    private fun extractAmountNearOrder(html: String, orderId: String): String {
        // Digits with commas or dots, then a currency, in the order's part. "25,000 SYP" matches.
        val amountPattern = Pattern.compile("([\\d,.]+\\s*(?:ل\\.س|SYP|EUR))")
        // Only the first amount in the part is returned, trimmed.
        val matcher = amountPattern.matcher(html)
        return if (matcher.find()) {
            matcher.group(1)?.trim() ?: ""
        } else ""
    }

    // The page from where the order's id was found up to the next order's id: the order's own part.
    private fun fromOrder(html: String, start: Int, orderId: String): String {
        // Example: in "#R123456# a #R123456# b #POS654321#", the part starts at R123456, skips the
        // repeated R123456 and stops at the '#' before POS654321; with no other id, it runs to the
        // end of the page.
        val part = html.substring(start)
        val next = ORDER_ID_PATTERN.matcher(part)
        while (next.find()) if (next.group(1) != orderId) return part.substring(0, next.start())
        return part
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling serviceJob also cancels pollingJob, its child; the loop stops at its next
     * isActive check or delay.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceJob.cancel()
    }
}
