/*
 * Checks the boot broadcast path. The stored LISTENING flag decides whether ListenerService is
 * started after ACTION_BOOT_COMPLETED.
 */
package com.brinelin.marco.service

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brinelin.marco.Signals
import com.brinelin.marco.Signals.waitUntil
import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.SettingsRepo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The flag is written and awaited before the broadcast, so the receiver reads the value this
     * test chose. The broadcast is addressed to this package only.
     */
    private fun boot(listening: Boolean) {
        runBlocking { SettingsRepo(app).setBool(Keys.LISTENING, listening) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    }

    @Test
    fun bootStartsTheServiceWhenListeningWasOn() {
        boot(listening = true)
        // The start may come after the broadcast returns, so the test polls for it instead of
        // checking at once.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ListenerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun bootStartsNothingWhenListeningWasOff() {
        boot(listening = false)
        Signals.settle()
        // peek leaves the queue untouched; a null here means no service start was recorded.
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
