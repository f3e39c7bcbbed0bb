/*
 * Draws the full-screen flashing alarm view. A coroutine flips a remembered boolean about every
 * 220 ms, and each flip recomposes the screen with its background and text colors swapped between
 * red and white. A title, a subtitle, a spacer and an optional stop button are stacked in the
 * centre. The button appears only when stopButton is true, and it just forwards its click to
 * onStop, so the stopping itself is left to the caller.
 */
package com.brinelin.marco.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
internal fun AlarmScreen(stopButton: Boolean, onStop: () -> Unit) {
    // Alternate between red and white every 220 ms until stopped.
    var phase by remember { mutableStateOf(false) }
    // Keyed on Unit so the loop starts once when the screen enters composition and is cancelled
    // when it leaves; the recompositions caused by phase changes don't restart it.
    LaunchedEffect(Unit) {
        while (true) {
            phase = !phase
            delay(220)
        }
    }
    val red = Color(0xFFE53935)
    // fg is always the opposite of bg, so text stays readable in both phases: phase true gives
    // white text on red, and false gives red text on white.
    val bg = if (phase) red else Color.White
    val fg = if (phase) Color.White else red

    Box(
        modifier = Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "MARCO",
                color = fg,
                fontSize = 56.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = "Phone located",
                color = fg,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )
            // An empty box used only as a fixed 60 dp vertical gap before the button.
            Box(Modifier.height(60.dp))
            if (stopButton) {
                // Button colors are inverted relative to the screen, so the button flashes in
                // counterphase with the background.
                Button(
                    onClick = onStop,
                    modifier = Modifier.size(width = 240.dp, height = 88.dp),
                    shape = RoundedCornerShape(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = fg,
                        contentColor = bg
                    )
                ) {
                    Text("STOP ALARM", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}
