package com.example

import android.app.Notification
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.service.DriverBackgroundService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import site.DeliverySite

/**
 * Starts the app in Robolectric, its Android host here, doing the host's part (and the driver's PIN), and
 * prints what it shows: `mvn test -Dtest=AppLauncher -Dlaunch.seconds=60 -Dsite.port=8080`. It starts
 * the stand-in delivery site first and points the app at it. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val port = System.getProperty("site.port") ?: "8080"
        val pin = "2580"
        DeliverySite.main(arrayOf(port, pin))
        System.setProperty("driver.site.url", "http://127.0.0.1:$port")
        val activity = launchMainActivity(allowNotifications = false)
        compose.waitForIdle()
        // The system's permission prompt, answered "allow".
        shadowOf(activity).lastRequestedPermission?.let { request ->
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        // The driver saves the site's PIN in the app's PIN dialog.
        compose.onNodeWithContentDescription("الإعدادات").performClick()
        compose.onNodeWithText("تعيين رمز الدخول").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText("حفظ").performClick()

        var service: ServiceController<DriverBackgroundService>? = null
        var startId = 0
        val printed = mutableSetOf<String>()
        val end = System.currentTimeMillis() + (System.getProperty("launch.seconds") ?: "30").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Each start the app asked for: onCreate once, then onStartCommand with its intent.
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                val controller = service ?: Robolectric.buildService(DriverBackgroundService::class.java, intent).create()
                service = controller
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            shadowOf(Looper.getMainLooper()).idle()
            for (notification in postedNotifications()) {
                val line = "notification: ${notification.title} | ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
                if (printed.add(line)) println(line)
            }
            Thread.sleep(200)
        }
        println("screen:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap(::texts).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
