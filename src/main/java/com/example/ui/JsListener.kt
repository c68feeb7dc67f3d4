/*
 * Passes page callbacks to DriverViewModel: every override except onOrderDetected sends its
 * arguments unchanged to the matching view-model method.
 */
package com.example.ui

import com.example.webview.DriverJsListener

class JsListener(private val viewModel: DriverViewModel) : DriverJsListener {
    /**
     * This is a no-op, so order data reaches the view model only through onOrdersScanned.
     */
    override fun onOrderDetected(orderId: String, customer: String, phone: String, address: String, amount: String, isNew: Boolean) {}
    
    override fun onOrdersScanned(ordersJson: String) {
        viewModel.handleScannedOrders(ordersJson)
    }
    
    override fun onPinEnteredInWeb(pin: String) {
        viewModel.onPinEnteredInWeb(pin)
    }
    
    override fun onAutoLoginTriggered() {
        viewModel.onAutoLoginTriggered()
    }

    override fun onActiveCountChanged(count: Int) {
        viewModel.updateActiveOrdersCount(count)
    }
}
