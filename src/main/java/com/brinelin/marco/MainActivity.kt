/*
 * Shows the splash screen, then after 1.5 seconds swaps to the home screen. A single remembered
 * flag, cleared by a one-shot effect, chooses which screen to show.
 */
package com.brinelin.marco

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.brinelin.marco.ui.HomeScreen
import com.brinelin.marco.ui.SplashScreen
import kotlinx.coroutines.delay

/** The launcher activity: the splash for a moment, then the home screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // This is plain remember, not rememberSaveable, so a recreated activity starts with
            // true and shows the splash for another 1.5 s.
            var splash by remember { mutableStateOf(true) }
            LaunchedEffect(Unit) {
                delay(1500)
                splash = false
            }
            if (splash) SplashScreen() else HomeScreen()
        }
    }
}
