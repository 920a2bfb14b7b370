/*
 * Gives every Context access to one Preferences DataStore, kept in a file named app_settings.
 */
package ch.inss.aimobile.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate reuses one instance per process, so a second DataStore for this name would clash.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")
