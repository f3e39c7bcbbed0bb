/*
 * Restarts listening after a boot, a locked boot or an app update, but only when the stored
 * listening flag is on. The settings are read on a background coroutine.
 */
package com.brinelin.marco.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brinelin.marco.settings.SettingsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns. The finish call in the
        // finally block releases it even if reading settings or starting the service throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val settings = SettingsRepo(context).flow.first()
                if (settings.listening) {
                    ListenerService.start(context)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
