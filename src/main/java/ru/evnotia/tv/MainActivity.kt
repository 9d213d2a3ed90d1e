package ru.evnotia.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The master key is kept in the Android Keystore and protects the encrypted preference
        // file.
        val key = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // AES256_SIV encrypts key names deterministically, so the same name always finds its entry
        // again.
        val preferences = EncryptedSharedPreferences.create(
            this,
            "tv-session",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        val api = EvnoTiaApi(BuildConfig.ORIGIN)
        val updates = Updates(this)

        setContent {
            // Read once on first composition. Null means no session, so the pairing screen is
            // shown.
            var token by remember { mutableStateOf(preferences.getString("token", null)) }

            fun saveSession(value: String?) {
                // A null value removes the key, so the next launch also starts unpaired.
                preferences.edit().putString("token", value).apply()
                token = value
            }

            MaterialTheme(colorScheme = darkColorScheme()) {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
                    // Copied to a local so the null check smart-casts; the delegated property
                    // cannot be.
                    val current = token
                    if (current == null) PairScreen(api) { saveSession(it) }
                    else CatalogueScreen(api, current, updates, { saveSession(null) }, {
                        // Clearing first returns the screen to pairing at once, whatever the
                        // network call does.
                        saveSession(null)
                        lifecycleScope.launch {
                            // The local session is already cleared, so a failed logout call is ignored.
                            try {
                                api.logout(current)
                            } catch (e: Exception) {
                                // Rethrown so coroutine cancellation still propagates.
                                if (e is CancellationException) throw e
                            }
                        }
                    })
                }
            }
        }
    }
}
