/*
 * Draws a full-screen splash with three ring outlines that grow out of a drawn microphone and
 * fade, followed by a title and a tagline. One infinite transition drives three floats that are a
 * third of a cycle apart. On each frame the Canvas wraps every float into 0..1 and turns it into a
 * radius and an alpha. The microphone is drawn afterwards, so it sits on top of the rings.
 */
package com.brinelin.marco.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SplashScreen() {
    // Three sound-wave rings that expand outward from the mic symbol
    val transition = rememberInfiniteTransition(label = "rings")
    // All three floats share an 1800 ms linear restart, so they stay in lockstep. p2 and p3 start
    // 0.33 and 0.66 ahead, which puts each ring about 600 ms behind the one before.
    val p1 by transition.animateFloat(0f, 1f,   infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "p1")
    val p2 by transition.animateFloat(0.33f, 1.33f, infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "p2")
    // p3 runs past 1, for example from 1.2, and the modulo in the Canvas wraps that back to 0.2.
    val p3 by transition.animateFloat(0.66f, 1.66f, infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "p3")

    // The outer Box fills the screen and centres the Column, and the Column centres the graphic
    // and both texts horizontally.
    Box(Modifier.fillMaxSize().background(marcoBg), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {

            // ── Mic + rings ───────────────────────────────────────────────
            Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // Every mic part is placed in dp offsets from this centre point, so it scales
                    // with screen density.
                    val cx = size.width / 2f;  val cy = size.height / 2f
                    // Using half the shorter side keeps the largest ring inside the 220 dp box, so
                    // rings reach at most 110 dp.
                    val maxR = size.minDimension / 2f

                    listOf(p1, p2, p3).forEach { progress ->
                        val t = progress % 1f
                        // As a ring grows it fades. At t = 0.25 it is drawn at 75% opacity with a
                        // quarter of maxR, and it disappears as t nears 1.
                        val alpha = (1f - t).coerceIn(0f, 1f)
                        drawCircle(
                            color  = marcoAccent.copy(alpha = alpha),
                            radius = maxR * t,
                            center = Offset(cx, cy),
                            style  = Stroke(width = 3.dp.toPx())
                        )
                    }

                    // Microphone body
                    val mw = 28.dp.toPx(); val mh = 44.dp.toPx()
                    // A corner radius of half the width gives pill ends. With a 44 dp height and a
                    // 6 dp upward shift, the body runs from cy−28 dp to cy+16 dp.
                    drawRoundRect(marcoAccent,
                        topLeft = Offset(cx - mw / 2, cy - mh / 2 - 6.dp.toPx()),
                        size    = Size(mw, mh),
                        cornerRadius = CornerRadius(mw / 2))

                    // U-shaped stand
                    drawArc(marcoAccent, startAngle = 0f, sweepAngle = 180f, useCenter = false,
                        topLeft = Offset(cx - 26.dp.toPx(), cy + 6.dp.toPx()),
                        size    = Size(52.dp.toPx(), 30.dp.toPx()),
                        style   = Stroke(width = 4.dp.toPx()))

                    // Stand vertical + base
                    drawLine(marcoAccent, Offset(cx, cy + 22.dp.toPx()), Offset(cx, cy + 36.dp.toPx()), 4.dp.toPx())
                    // This 24 dp base sits at cy+36 dp, where the stem ends and the lower half of
                    // the stand arc reaches its bottom.
                    drawLine(marcoAccent, Offset(cx - 12.dp.toPx(), cy + 36.dp.toPx()), Offset(cx + 12.dp.toPx(), cy + 36.dp.toPx()), 4.dp.toPx())
                }
            }

            // Fixed 28 dp gap between the graphic and the title.
            Box(Modifier.height(28.dp))
            Text("Marco", fontSize = 56.sp, fontWeight = FontWeight.Medium, color = marcoText)
            Text("Say the word. Your phone answers.",
                color = marcoDim, fontSize = 15.sp, fontWeight = FontWeight.Normal,
                modifier = Modifier.padding(top = 8.dp))
        }
    }
}
