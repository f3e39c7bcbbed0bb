/*
 * Picks the button label from testAlarmActive, showing "Stop test" while it is true; reading
 * .value during composition makes the label recompose when the flag flips.
 */
package com.brinelin.marco.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.TestAlarmButtonLabel(
    testAlarmActive: MutableState<Boolean>,
) {
    Text(
        text = if (testAlarmActive.value) "Stop test" else "Test alarm",
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold
    )
}
