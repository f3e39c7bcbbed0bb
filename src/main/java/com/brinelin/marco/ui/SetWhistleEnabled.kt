/*
 * Saves the whistle-enabled flag as a boolean through the settings repository, suspending during
 * the write.
 */
package com.brinelin.marco.ui

import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.SettingsRepo

internal suspend fun setWhistleEnabled(repo: SettingsRepo, enabled: Boolean) {
    repo.setBool(Keys.WHISTLE_ENABLED, enabled)
}
