package com.example.webview

import org.json.JSONObject

/** The script the driver screen runs in each of the site's pages once it has loaded. */
object DriverScripts {
    /** The name the script calls the app's interface by. */
    const val BRIDGE = "DriverApp"

    /**
     * On the login page (the "code" field): logs in with [autoLoginPin] when there is one, and hands
     * a PIN the driver submits to the app. Elsewhere: reports the orders listed on the page (each an
     * element of class "order") and the count of new ones.
     */
    fun pageFinished(autoLoginPin: String?): String = """
        (function () {
          var code = document.querySelector('input[name="code"]');
          if (code && code.form) {
            code.form.addEventListener('submit', function () { $BRIDGE.onPinEnteredInWeb(code.value); });
            var pin = ${if (autoLoginPin.isNullOrBlank()) "null" else JSONObject.quote(autoLoginPin)};
            if (pin) {
              code.value = pin;
              $BRIDGE.onAutoLoginTriggered();
              code.form.submit();
            }
            return;
          }
          var orders = Array.prototype.map.call(document.querySelectorAll('.order'), function (order) {
            function text(name) {
              var field = order.querySelector('.' + name);
              return field ? field.textContent.trim() : '';
            }
            var status = text('status');
            return { id: text('order-id'), customer: text('customer'), phone: text('phone'), address: text('address'),
              amount: text('amount'), status: status, isNew: status.indexOf('جديد') >= 0 };
          });
          $BRIDGE.onOrdersScanned(JSON.stringify(orders));
          $BRIDGE.onActiveCountChanged(orders.filter(function (order) { return order.isNew; }).length);
        })();
    """.trimIndent()
}
