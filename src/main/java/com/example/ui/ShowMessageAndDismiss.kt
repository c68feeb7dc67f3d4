/*
 * Suspends until the snackbar closes, then clears the message in the view model.
 */
package com.example.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showMessageAndDismiss(state: SnackbarHostState, msg: String, viewModel: DriverViewModel) {
    state.showSnackbar(msg)
    viewModel.dismissInfoMessage()
}
