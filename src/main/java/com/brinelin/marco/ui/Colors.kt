/*
 * Fixed ARGB colours for the dark Compose UI: accent, background, main text and dimmed text.
 */
package com.brinelin.marco.ui

import androidx.compose.ui.graphics.Color

// The same values as res/values/colors.xml.
internal val marcoAccent = Color(0xFFFF7A1A)
internal val marcoBg = Color(0xFF0E1116)
internal val marcoText = Color(0xFFF2F4F7)
internal val marcoDim = Color(0xFF9AA3AF)
