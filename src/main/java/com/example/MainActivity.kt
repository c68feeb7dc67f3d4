/*
 * Shows the driver screen in Compose after setting up state that lives outside the UI. On creation
 * it restores saved cookies, creates the notification channels and starts the background service,
 * then renders DriverScreen with an activity-scoped view model. On Android 13 and later it asks
 * for notification permission when the content first appears and starts the service again if
 * permission is granted. Cookies are saved on every pause and stop.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.example.notification.NotificationHelper
import com.example.service.DriverBackgroundService
import com.example.ui.DriverScreen
import com.example.ui.DriverViewModel
import com.example.ui.theme.MyApplicationTheme
import com.example.util.CookiePersistenceHelper

class MainActivity : ComponentActivity() {
    /**
     * Scoped by viewModels(), so the same instance survives configuration changes such as
     * rotation.
     */
    private val driverViewModel: DriverViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Restaurar os cookies salvos
        CookiePersistenceHelper.initAndRestore(this)

        // Cria canais de notificação ao abrir o app
        NotificationHelper.createNotificationChannels(this)

        // Any exception from starting the service is swallowed so the screen still loads; the only
        // other start attempt comes after notification permission is granted.
        try {
            // Inicia o serviço em segundo plano
            DriverBackgroundService.startService(this)
        } catch (e: Exception) {
        }

        setContent {
            MyApplicationTheme(
                darkTheme = false,
                dynamicColor = false
            ) {
                // Permissão de notificação a partir do Android 13
                val permissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission(),
                    onResult = { isGranted ->
                        if (isGranted) {
                            try {
                                DriverBackgroundService.startService(this)
                            } catch (e: Exception) {
                            }
                        }
                    }
                )

                // Keyed on Unit, so the permission check runs once when this content enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }

                DriverScreen(
                    viewModel = driverViewModel,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    /**
     * Saving here as well as in onStop means cookies are written as soon as the activity loses
     * focus; when both run, the second write repeats the first.
     */
    override fun onPause() {
        super.onPause()
        CookiePersistenceHelper.persistCurrentCookies(this)
    }

    override fun onStop() {
        super.onStop()
        CookiePersistenceHelper.persistCurrentCookies(this)
    }
}
