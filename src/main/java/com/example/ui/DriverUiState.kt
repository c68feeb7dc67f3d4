/*
 * Holds one immutable snapshot of the driver screen: saved PIN and login flags, alert toggles,
 * scanned and newly added orders, page-load progress, messages and which dialog or sheet is open.
 */
package com.example.ui

import com.example.model.DriverOrder
import com.example.util.CookiePersistenceHelper

/**
 * Every field has a default, so DriverUiState() is the starting state, and since all fields are
 * val each change needs a new copy.
 */
data class DriverUiState(
    val driverDashboardUrl: String = "${CookiePersistenceHelper.BASE_URL}/index.php?_url=%2Fdriver",
    val hasSavedPin: Boolean = false,
    val savedPin: String = "",
    val isAutoLoginEnabled: Boolean = true,
    val isSoundAlertEnabled: Boolean = true,
    val isVibrateAlertEnabled: Boolean = true,
    val activeOrdersCount: Int = 0,
    val scannedOrders: List<DriverOrder> = emptyList(),
    val activeNewOrder: DriverOrder? = null, // Holds the newly added order
    val isLoading: Boolean = false,
    val loadingProgress: Int = 0,
    val errorMessage: String? = null,
    val showPinDialog: Boolean = false,
    val showSettingsSheet: Boolean = false,
    val infoMessage: String? = null,
    val isAutoLoginAttempted: Boolean = false
)
