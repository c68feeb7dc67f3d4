/*
 * Keeps the WebView's cookies for the site across app restarts by copying CookieManager's cookie
 * string for the base URL into SecureStorage and writing it back on start. initAndRestore has to
 * run before the site loads so the restored cookies are already present. persistCurrentCookies and
 * saveRawCookieHeader refresh the stored copy, and clearCookies empties both the cookie jar and
 * storage. Every method except getCookies logs and swallows its exceptions instead of throwing.
 */
package com.example.util

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import com.example.security.SecureStorage

object CookiePersistenceHelper {
    private const val TAG = "CookiePersistence"
    // The site's one address; the JVM property driver.site.url points it at another site.
    val BASE_URL: String get() = System.getProperty("driver.site.url") ?: "https://store.example"
    const val DOMAIN = "store.example"

    fun initAndRestore(context: Context, webView: WebView? = null) {
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            if (webView != null) {
                cookieManager.setAcceptThirdPartyCookies(webView, true)
            }

            val secureStorage = SecureStorage(context)
            val persistedCookies = secureStorage.getPersistedCookies()
            if (!persistedCookies.isNullOrBlank()) {
                Log.d(TAG, "Restoring persisted cookies from secure storage...")
                // Set cookies individually to the base URL domain
                val cookiePairs = persistedCookies.split(";")
                for (pair in cookiePairs) {
                    val trimmed = pair.trim()
                    if (trimmed.isNotEmpty()) {
                        cookieManager.setCookie(BASE_URL, trimmed)
                    }
                }
                cookieManager.flush()
                Log.d(TAG, "Cookies restored successfully.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring cookies", e)
        }
    }

    fun persistCurrentCookies(context: Context, url: String = BASE_URL) {
        try {
            val cookieManager = CookieManager.getInstance()
            val currentCookie = cookieManager.getCookie(url)
            // A null or blank jar is not saved, so an empty session never overwrites cookies that
            // were stored earlier.
            if (!currentCookie.isNullOrBlank()) {
                val secureStorage = SecureStorage(context)
                secureStorage.savePersistedCookies(currentCookie)
                cookieManager.flush()
                Log.d(TAG, "Cookies persisted to secure storage and disk flushed.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error persisting cookies", e)
        }
    }

    fun saveRawCookieHeader(context: Context, rawCookie: String) {
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setCookie(BASE_URL, rawCookie)
            cookieManager.flush()
            // Reads the whole jar for BASE_URL again, so the stored copy holds the new cookie
            // merged with the existing ones.
            persistCurrentCookies(context, BASE_URL)
        } catch (e: Exception) {
            Log.e(TAG, "Error saving raw cookie", e)
        }
    }

    fun getCookies(url: String = BASE_URL): String {
        val cookieManager = CookieManager.getInstance()
        return cookieManager.getCookie(url) ?: ""
    }

    fun clearCookies(context: Context) {
        try {
            val cookieManager = CookieManager.getInstance()
            // Removal is asynchronous and flushes inside its callback, while the stored copy is
            // cleared straight away without waiting for that callback.
            cookieManager.removeAllCookies { cookieManager.flush() }
            val secureStorage = SecureStorage(context)
            secureStorage.clearPersistedCookies()
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing cookies", e)
        }
    }
}
