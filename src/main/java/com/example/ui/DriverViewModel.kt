/*
 * Keeps the driver screen's state in one StateFlow and mirrors the saved settings from
 * SecureStorage into it. Settings methods write to SecureStorage first and then copy the same
 * value into the state. Page callbacks (progress, errors, a PIN typed in the page, the scanned
 * orders JSON) change only the state or the stored data. Scanned orders are parsed and their IDs
 * compared with the IDs already stored; an unseen new order becomes the active alert and, if sound
 * or vibration is on, a system notification. The init block loads the stored settings before any
 * caller can read uiState.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.DriverOrder
import com.example.notification.NotificationHelper
import com.example.security.SecureStorage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class DriverViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One store holds the PIN, the alert toggles and the set of order IDs already seen, and
     * loadPreferences reads these values back on the next start.
     */
    private val secureStorage = SecureStorage(application)

    /**
     * Every change goes through update with copy, so each method replaces only the fields it names
     * and keeps the rest of the state.
     */
    private val _uiState = MutableStateFlow(DriverUiState())
    val uiState: StateFlow<DriverUiState> = _uiState.asStateFlow()

    init {
        loadPreferences()
    }

    private fun loadPreferences() {
        // A missing PIN becomes an empty string, so hasSavedPin is false and savedPin is blank
        // rather than null.
        val pin = secureStorage.getPin() ?: ""
        _uiState.update { state ->
            state.copy(
                hasSavedPin = pin.isNotBlank(),
                savedPin = pin,
                isAutoLoginEnabled = secureStorage.isAutoLoginEnabled(),
                isSoundAlertEnabled = secureStorage.isSoundAlertEnabled(),
                isVibrateAlertEnabled = secureStorage.isVibrateAlertEnabled()
            )
        }
    }

    fun getSavedPin(): String? {
        return secureStorage.getPin()
    }

    fun isAutoLoginEnabled(): Boolean {
        return secureStorage.isAutoLoginEnabled()
    }

    fun savePin(newPin: String) {
        val trimmed = newPin.trim()
        // Whitespace is trimmed first, so "  1234 " is stored as "1234", and a PIN of only spaces
        // goes in as empty and gets the cleared message. The state changes only when the store
        // reports success; otherwise the dialog stays open and no message appears.
        val success = secureStorage.savePin(trimmed)
        if (success) {
            _uiState.update { state ->
                state.copy(
                    hasSavedPin = trimmed.isNotBlank(),
                    savedPin = trimmed,
                    showPinDialog = false,
                    infoMessage = if (trimmed.isNotBlank()) "تم حفظ رمز الدخول بنجاح! سيتم تسجيل دخولك تلقائياً." else "تم مسح رمز الدخول"
                )
            }
        }
    }

    fun clearPin() {
        secureStorage.clearPin()
        _uiState.update { state ->
            state.copy(
                hasSavedPin = false,
                savedPin = "",
                infoMessage = "تمت إزالة رمز الدخول المحفوظ"
            )
        }
    }

    fun toggleAutoLogin(enabled: Boolean) {
        secureStorage.setAutoLoginEnabled(enabled)
        _uiState.update { state ->
            state.copy(isAutoLoginEnabled = enabled)
        }
    }

    fun toggleSoundAlert(enabled: Boolean) {
        secureStorage.setSoundAlertEnabled(enabled)
        _uiState.update { state ->
            state.copy(isSoundAlertEnabled = enabled)
        }
    }

    fun toggleVibrateAlert(enabled: Boolean) {
        secureStorage.setVibrateAlertEnabled(enabled)
        _uiState.update { state ->
            state.copy(isVibrateAlertEnabled = enabled)
        }
    }

    fun setProgress(progress: Int) {
        // Loading shows only strictly between the ends: 0 or 100 gives isLoading false, and 45
        // gives true.
        _uiState.update { it.copy(isLoading = progress in 1..99, loadingProgress = progress) }
    }

    fun setPageFinished() {
        // A finished load also clears any earlier error, so a successful retry hides it.
        _uiState.update { it.copy(isLoading = false, loadingProgress = 100, errorMessage = null) }
    }

    fun setPageError(error: String) {
        _uiState.update { it.copy(isLoading = false, errorMessage = error) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun dismissInfoMessage() {
        _uiState.update { it.copy(infoMessage = null) }
    }

    fun setPinDialogVisible(visible: Boolean) {
        _uiState.update { it.copy(showPinDialog = visible) }
    }

    fun setSettingsSheetVisible(visible: Boolean) {
        _uiState.update { it.copy(showSettingsSheet = visible) }
    }

    fun dismissNewOrderAlert() {
        _uiState.update { it.copy(activeNewOrder = null) }
    }

    fun onAutoLoginTriggered() {
        // The flag stays true for about two seconds. Each call starts its own timer, so after two
        // quick calls the first timer clears the flag early.
        _uiState.update { it.copy(infoMessage = "جارٍ تسجيل الدخول تلقائياً بالرمز المحفوظ...", isAutoLoginAttempted = true) }
        viewModelScope.launch {
            delay(2000)
            _uiState.update { it.copy(isAutoLoginAttempted = false) }
        }
    }

    fun onPinEnteredInWeb(pin: String) {
        // If no PIN is saved yet, keep the one typed in the page for next time
        if (!secureStorage.hasPin() && pin.isNotBlank()) {
            // This runs only while the store has no PIN, so a PIN typed later never replaces one
            // already saved.
            secureStorage.savePin(pin)
            _uiState.update { it.copy(hasSavedPin = true, savedPin = pin, infoMessage = "تم حفظ رمز الدخول للمرات القادمة!") }
        }
    }

    fun updateActiveOrdersCount(count: Int) {
        _uiState.update { it.copy(activeOrdersCount = count) }
    }

    /**
     * Parses the scanned orders JSON, compares the incoming IDs with the known ones
     * and raises an alert for an order that is new and not seen before.
     */
    fun handleScannedOrders(jsonString: String) {
        // An error anywhere in parsing, such as text that is not a JSON array or an element that
        // is not an object, drops the whole scan before any IDs or state are written.
        try {
            val jsonArray = JSONArray(jsonString)
            val parsedOrders = mutableListOf<DriverOrder>()
            // The known IDs are read once before the loop, so IDs from this same scan don't affect
            // the comparison inside it.
            val knownIds = secureStorage.getKnownOrderIds()
            var brandNewOrder: DriverOrder? = null

            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                val id = jsonObj.optString("id", "")
                // Entries with a missing or blank id are skipped and never reach the state or the
                // stored IDs.
                if (id.isBlank()) continue

                // An order is new when its status text contains a fixed status word or its isNew
                // flag is true. A missing status still defaults statusDescription to that word,
                // but isNew then stays false unless the flag is set.
                val order = DriverOrder(
                    id = id,
                    customerName = jsonObj.optString("customer", ""),
                    customerPhone = jsonObj.optString("phone", ""),
                    address = jsonObj.optString("address", ""),
                    amount = jsonObj.optString("amount", ""),
                    isNew = jsonObj.optString("status", "").contains("جديد") || jsonObj.optBoolean("isNew", false),
                    statusDescription = jsonObj.optString("status", "جديد")
                )
                parsedOrders.add(order)

                // A new order whose ID hasn't been seen before
                if (!knownIds.contains(id) && order.isNew) {
                    // Later matches overwrite earlier ones, so when one scan holds several unseen
                    // new orders, only the last in the array raises an alert.
                    brandNewOrder = order
                }
            }

            // Remember the scanned order IDs
            if (parsedOrders.isNotEmpty()) {
                val newIds = parsedOrders.map { it.id }
                // Every parsed ID is stored, new or not, so an ID seen once never alerts again,
                // even if a later scan marks it new.
                secureStorage.addKnownOrderIds(newIds)

                // An empty array leaves the previous list and count in place. Otherwise the count
                // becomes the number of new orders in this scan, e.g. three orders with two new
                // gives 2.
                _uiState.update { state ->
                    state.copy(
                        activeOrdersCount = parsedOrders.count { it.isNew },
                        scannedOrders = parsedOrders
                    )
                }

                // Notify about the new order
                if (brandNewOrder != null) {
                    triggerNewOrderNotification(brandNewOrder)
                }
            }

        } catch (e: Exception) {
            // Malformed input is ignored
        }
    }

    /**
     * The on-screen alert is set even when both sound and vibration are off; dismissNewOrderAlert
     * clears it.
     */
    private fun triggerNewOrderNotification(order: DriverOrder) {
        val context = getApplication<Application>()
        
        // Update visual alert state
        _uiState.update { it.copy(activeNewOrder = order) }

        // Post a system notification when sound or vibration alerts are enabled
        if (_uiState.value.isSoundAlertEnabled || _uiState.value.isVibrateAlertEnabled) {
            // The toggles come from the state just updated, which loadPreferences and the toggle
            // methods keep in step with the store.
            NotificationHelper.notifyNewOrder(
                context = context,
                orderId = order.id,
                customerName = order.customerName,
                address = order.address,
                amount = order.amount
            )
        }
    }

    // Triggers an alert with a sample order for testing
    fun triggerTestAlert() {
        // The id is "R" plus the last six digits of the current time in milliseconds, e.g.
        // 12345678901234 gives "R901234". This path skips handleScannedOrders, so the id is not
        // stored as known and scannedOrders is unchanged.
        val testOrder = DriverOrder(
            id = "R" + System.currentTimeMillis().toString().takeLast(6),
            customerName = "سامي خالد (تجريبي)",
            customerPhone = "+963 900 000 000",
            address = "الحسكة - شارع السوق المركزي",
            amount = "65,000 ل.س الدفع عند الاستلام",
            isNew = true,
            statusDescription = "جديد"
        )
        triggerNewOrderNotification(testOrder)
    }
}
