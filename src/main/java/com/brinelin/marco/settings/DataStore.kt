package com.brinelin.marco.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file behind SettingsRepo. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
