package com.example.webview

/**
 * What the driver page's scripts report to the app.
 */
interface DriverJsListener {
    fun onOrderDetected(orderId: String, customer: String, phone: String, address: String, amount: String, isNew: Boolean)
    fun onOrdersScanned(ordersJson: String)
    fun onPinEnteredInWeb(pin: String)
    fun onAutoLoginTriggered()
    fun onActiveCountChanged(count: Int)
}
