/*
 * Draws the driver screen: a top bar with the active-order count and a settings button, rows for
 * loading, auto-login and errors, and a WebView showing the driver site. The PIN dialog, settings
 * sheet and new-order dialog are layered over it. Everything shown comes from viewModel.uiState,
 * and user actions call DriverViewModel methods. The WebView also feeds the view model: progress
 * through ProgressChromeClient, page scripts through DriverJsBridge, and page-finished and
 * main-frame errors through its WebViewClient, which runs DriverScripts.pageFinished on each
 * loaded page.
 */
package com.example.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.R
import com.example.model.DriverOrder
import com.example.util.CookiePersistenceHelper
import com.example.webview.DriverJsBridge
import com.example.webview.DriverScripts

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverScreen(viewModel: DriverViewModel, modifier: Modifier = Modifier) {
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept across recompositions so the retry button can reload the page. It stays null until the
    // AndroidView factory below has run, and until then retry only clears the error.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // Keyed on the message, so the effect starts once for each new message. It is cancelled when
    // the message is cleared and the block leaves composition.
    state.infoMessage?.let { message ->
        LaunchedEffect(message) { showMessageAndDismiss(snackbarHostState, message, viewModel) }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.driver_title)) },
                actions = {
                    Text("الطلبات النشطة: ${state.activeOrdersCount}")
                    IconButton(onClick = { viewModel.setSettingsSheetVisible(true) }) {
                        Icon(Icons.Filled.Settings, contentDescription = "الإعدادات")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (state.isLoading) {
                // loadingProgress is on a 0–100 scale: 40 gives 40 / 100f = 0.4 of the bar.
                LinearProgressIndicator(progress = { state.loadingProgress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            if (state.isAutoLoginAttempted) {
                Text("جارٍ تسجيل الدخول تلقائياً...", Modifier.padding(8.dp))
            }
            state.errorMessage?.let { error ->
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.clearError(); webView?.reload() }) { Text("إعادة المحاولة") }
                }
            }
            // The factory runs once when this view enters composition and there is no update
            // block, so a later change to driverDashboardUrl does not reload the page.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Runs before the bridge is added and the URL is loaded, so whatever it
                        // sets up is in place for the first request.
                        CookiePersistenceHelper.initAndRestore(context, this)
                        // Registered before loadUrl so the first page's scripts can already call
                        // it by the name DriverScripts.BRIDGE.
                        addJavascriptInterface(DriverJsBridge(JsListener(viewModel)), DriverScripts.BRIDGE)
                        webChromeClient = ProgressChromeClient(viewModel)
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String?) {
                                viewModel.setPageFinished()
                                // Cookies are saved after every finished page, so a session cookie
                                // set by a login response is kept.
                                CookiePersistenceHelper.persistCurrentCookies(context)
                                // With auto-login off the script gets null and only hooks the PIN
                                // form. DriverScripts.pageFinished also turns a blank PIN into
                                // null.
                                val autoLoginPin = viewModel.getSavedPin().takeIf { viewModel.isAutoLoginEnabled() }
                                view.evaluateJavascript(DriverScripts.pageFinished(autoLoginPin), null)
                            }

                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                // Only main-frame failures are shown; a failed image or script
                                // request leaves the page as it is.
                                if (request.isForMainFrame) viewModel.setPageError("تعذر تحميل الصفحة: ${error.description}")
                            }
                        }
                        loadUrl(state.driverDashboardUrl)
                        webView = this
                    }
                }
            )
        }
    }

    // Each overlay is shown only while its flag or order is set in state, so closing one means
    // changing that state in the view model.
    if (state.showPinDialog) PinDialog(viewModel)
    if (state.showSettingsSheet) SettingsSheet(state, viewModel)
    state.activeNewOrder?.let { NewOrderDialog(it, viewModel) }
}

@Composable
private fun PinDialog(viewModel: DriverViewModel) {
    // Starts empty each time the dialog enters composition; the saved PIN is never read into the
    // field.
    var pin by remember { mutableStateOf("") }
    // Save passes the text as typed and does not hide the dialog itself. The number keyboard is
    // only a hint, and onValueChange accepts any text.
    AlertDialog(
        onDismissRequest = { viewModel.setPinDialogVisible(false) },
        title = { Text("رمز الدخول") },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it },
                label = { Text("الرمز") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
        },
        confirmButton = { TextButton(onClick = { viewModel.savePin(pin) }) { Text("حفظ") } },
        dismissButton = {
            Row {
                TextButton(onClick = { viewModel.clearPin() }) { Text("مسح") }
                TextButton(onClick = { viewModel.setPinDialogVisible(false) }) { Text("إلغاء") }
            }
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsSheet(state: DriverUiState, viewModel: DriverViewModel) {
    ModalBottomSheet(onDismissRequest = { viewModel.setSettingsSheetVisible(false) }) {
        Column(Modifier.padding(16.dp)) {
            SettingSwitch("تسجيل الدخول التلقائي", state.isAutoLoginEnabled, viewModel::toggleAutoLogin)
            SettingSwitch("تنبيه صوتي", state.isSoundAlertEnabled, viewModel::toggleSoundAlert)
            SettingSwitch("تنبيه بالاهتزاز", state.isVibrateAlertEnabled, viewModel::toggleVibrateAlert)
            // Hides the sheet before showing the PIN dialog, so this button does not leave both
            // open.
            Button(onClick = { viewModel.setSettingsSheetVisible(false); viewModel.setPinDialogVisible(true) }) {
                Text(if (state.hasSavedPin) "تغيير رمز الدخول" else "تعيين رمز الدخول")
            }
            Button(onClick = { viewModel.triggerTestAlert() }) { Text("إرسال تنبيه تجريبي") }
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle, with the Switch role for accessibility. The Switch below gets
    // onCheckedChange = null, so it only draws the state and a tap anywhere on the row flips it
    // once.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun NewOrderDialog(order: DriverOrder, viewModel: DriverViewModel) {
    // Tapping outside the dialog and pressing the confirm button both call dismissNewOrderAlert.
    AlertDialog(
        onDismissRequest = { viewModel.dismissNewOrderAlert() },
        title = { Text("طلب جديد ${order.id}") },
        text = {
            Column {
                Text("الزبون: ${order.customerName}")
                Text("الهاتف: ${order.customerPhone}")
                Text("العنوان: ${order.address}")
                Text("المبلغ: ${order.amount}")
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.dismissNewOrderAlert() }) { Text("حسناً") } }
    )
}
