/*
 * Suspending single-key write; callers must launch it in a coroutine, such as the screen scope.
 */
package com.brinelin.marco.ui

import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.SettingsRepo

// Persists the sensitivity slider value.
internal suspend fun setSensitivity(repo: SettingsRepo, value: Float) {
    repo.setFloat(Keys.SENSITIVITY, value)
}
