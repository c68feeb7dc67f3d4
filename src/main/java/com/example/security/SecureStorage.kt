/*
 * Keeps a driver PIN encrypted with an AES/GCM key held in the Android KeyStore, together with
 * plain settings, known order IDs and session cookies, all in one private SharedPreferences file.
 * Construction creates the key if it is absent. savePin then fetches it, encrypts the PIN and
 * stores the ciphertext and IV as Base64 under two entries, and getPin reads both back and
 * reverses those steps. The IV entry also serves as a marker: without a key the PIN is stored
 * Base64-encoded under a marker value that getPin checks before decrypting. Errors are logged and
 * turned into false or null rather than thrown.
 */
package com.example.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureStorage(context: Context) {

    /**
     * Single preferences file shared by every getter and setter below; MODE_PRIVATE limits access
     * to this app.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Runs before any caller can save a PIN. A failure here is only logged, which leaves
        // getSecretKey returning null later.
        ensureKeyStoreKey()
    }

    /**
     * Creates the AES/GCM key inside the Android KeyStore if it does not exist yet.
     */
    private fun ensureKeyStoreKey() {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            // The KeyStore must be loaded before it can be queried; for AndroidKeyStore the
            // argument is null, with no file or password.
            keyStore.load(null)
            
            // Generating only when the alias is missing keeps the existing key. A new key would
            // make every stored ciphertext undecryptable.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                
                // Randomized encryption is required, so the KeyStore rejects caller-chosen IVs on
                // encryption and savePin must read the generated IV back.
                val keySpec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build()

                keyGenerator.init(keySpec)
                keyGenerator.generateKey()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Android KeyStore key", e)
        }
    }

    /**
     * Retrieves the secure master key from the AndroidKeyStore.
     */
    private fun getSecretKey(): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            // The as? cast yields null when the alias holds another entry type, and getEntry
            // yields null when the alias is missing. Both cases end as a null key.
            val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
            entry?.secretKey
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching secret key from KeyStore", e)
            null
        }
    }

    /**
     * Encrypts and saves the Driver PIN code using AES/GCM.
     */
    fun savePin(pin: String): Boolean {
        // Blank input such as "" or "   " deletes the stored PIN and still reports success, so
        // hasPin then returns false.
        if (pin.isBlank()) {
            clearPin()
            return true
        }

        return try {
            val secretKey = getSecretKey() ?: run {
                // Without a KeyStore key the PIN is stored only Base64-encoded, marked by a "FALLBACK" IV
                val encodedFallback = Base64.encodeToString(pin.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                prefs.edit()
                    .putString(PREF_ENCRYPTED_PIN, encodedFallback)
                    .putString(PREF_PIN_IV, "FALLBACK")
                    .apply()
                return true
            }

            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No parameter spec is passed, so the cipher creates a fresh IV, which is read from
            // cipher.iv and stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            // The output carries the 128-bit authentication tag appended to it, so a 4-digit PIN
            // gives 4 + 16 = 20 bytes.
            val encryptedBytes = cipher.doFinal(pin.toByteArray(Charsets.UTF_8))

            val encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
            val ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP)

            // Both entries are written in one editor so they change together; getPin needs the
            // matching pair.
            prefs.edit()
                .putString(PREF_ENCRYPTED_PIN, encryptedBase64)
                .putString(PREF_PIN_IV, ivBase64)
                .apply()

            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to encrypt and save PIN", e)
            false
        }
    }

    /**
     * Decrypts and returns the saved Driver PIN code.
     */
    fun getPin(): String? {
        // If either entry is missing, no PIN is considered stored.
        val encryptedBase64 = prefs.getString(PREF_ENCRYPTED_PIN, null) ?: return null
        val ivBase64 = prefs.getString(PREF_PIN_IV, null) ?: return null

        // Entries carrying the marker take the plain decode path and never reach the cipher.
        if (ivBase64 == "FALLBACK") {
            return try {
                String(Base64.decode(encryptedBase64, Base64.NO_WRAP), Charsets.UTF_8)
            } catch (e: Exception) {
                null
            }
        }

        return try {
            val secretKey = getSecretKey() ?: return null
            val iv = Base64.decode(ivBase64, Base64.NO_WRAP)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length is given in bits and must match encryption. doFinal throws if the tag
            // fails to verify, for example after the key was replaced, and the catch turns that
            // into null.
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

            val encryptedBytes = Base64.decode(encryptedBase64, Base64.NO_WRAP)
            val decryptedBytes = cipher.doFinal(encryptedBytes)

            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decrypt PIN", e)
            null
        }
    }

    fun hasPin(): Boolean {
        // This runs a full decrypt, so a stored PIN that cannot be decrypted counts as absent.
        val pin = getPin()
        return !pin.isNullOrBlank()
    }

    fun clearPin() {
        prefs.edit()
            .remove(PREF_ENCRYPTED_PIN)
            .remove(PREF_PIN_IV)
            .apply()
    }

    // Application settings and preferences helpers
    fun isAutoLoginEnabled(): Boolean = prefs.getBoolean(PREF_AUTO_LOGIN, true)
    fun setAutoLoginEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(PREF_AUTO_LOGIN, enabled).apply()
    }

    /**
     * Like auto-login, both alert flags read as true until they are explicitly set to false.
     */
    fun isSoundAlertEnabled(): Boolean = prefs.getBoolean(PREF_SOUND_ALERT, true)
    fun setSoundAlertEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(PREF_SOUND_ALERT, enabled).apply()
    }

    fun isVibrateAlertEnabled(): Boolean = prefs.getBoolean(PREF_VIBRATE_ALERT, true)
    fun setVibrateAlertEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(PREF_VIBRATE_ALERT, enabled).apply()
    }

    /**
     * getString is declared nullable even when given a default, which is why the elvis to "" is
     * there.
     */
    fun getDriverName(): String = prefs.getString(PREF_DRIVER_NAME, "") ?: ""
    fun setDriverName(name: String) {
        prefs.edit().putString(PREF_DRIVER_NAME, name).apply()
    }

    /**
     * Defaults to 30 seconds. There is no range check, so zero or negative values are stored as
     * given.
     */
    fun getRefreshIntervalSeconds(): Int = prefs.getInt(PREF_REFRESH_INTERVAL, 30)
    fun setRefreshIntervalSeconds(sec: Int) {
        prefs.edit().putInt(PREF_REFRESH_INTERVAL, sec).apply()
    }

    fun getKnownOrderIds(): Set<String> {
        return prefs.getStringSet(PREF_KNOWN_ORDER_IDS, emptySet()) ?: emptySet()
    }

    fun addKnownOrderIds(ids: Collection<String>) {
        // The copy is required because the set returned by getStringSet must not be modified in
        // place.
        val current = getKnownOrderIds().toMutableSet()
        current.addAll(ids)
        // Keep at most the last 200 known IDs
        val limited = if (current.size > 200) {
            current.toList().takeLast(200).toSet()
        } else {
            current
        }
        prefs.edit().putStringSet(PREF_KNOWN_ORDER_IDS, limited).apply()
    }

    fun clearKnownOrderIds() {
        prefs.edit().remove(PREF_KNOWN_ORDER_IDS).apply()
    }

    /**
     * Saves the session cookies unless they are blank.
     */
    fun savePersistedCookies(cookies: String) {
        // Blank input leaves earlier cookies in place; only clearPersistedCookies removes them.
        if (cookies.isNotBlank()) {
            prefs.edit().putString(PREF_PERSISTED_COOKIES, cookies).apply()
        }
    }

    fun getPersistedCookies(): String? {
        return prefs.getString(PREF_PERSISTED_COOKIES, null)
    }

    fun clearPersistedCookies() {
        prefs.edit().remove(PREF_PERSISTED_COOKIES).apply()
    }

    companion object {
        private const val TAG = "SecureStorage"
        private const val PREFS_NAME = "ibla_driver_secure_prefs"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "IblaDriverPinKey"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_IV_LENGTH = 12
        /**
         * Measured in bits, as GCMParameterSpec expects.
         */
        private const val GCM_TAG_LENGTH = 128

        // Preference keys
        private const val PREF_ENCRYPTED_PIN = "encrypted_driver_pin"
        private const val PREF_PIN_IV = "pin_iv"
        private const val PREF_AUTO_LOGIN = "auto_login_enabled"
        private const val PREF_SOUND_ALERT = "sound_alert_enabled"
        private const val PREF_VIBRATE_ALERT = "vibrate_alert_enabled"
        private const val PREF_DRIVER_NAME = "driver_name"
        private const val PREF_REFRESH_INTERVAL = "refresh_interval_sec"
        private const val PREF_KNOWN_ORDER_IDS = "known_order_ids"
        private const val PREF_PERSISTED_COOKIES = "persisted_cookies"
    }
}
