/*
 * Lays out a setting as a full-width row: the title, an optional dimmed subtitle, and a switch at
 * the end. The row carries the toggle behaviour and the Switch role, so a tap anywhere on it
 * reports the new value.
 */
package com.brinelin.marco.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A setting with a switch; the whole row toggles, and onToggle gets the new value. */
@Composable
internal fun ToggleRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onToggle)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all the width that is left, which pushes the switch to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = marcoText, fontSize = 17.sp)
            if (subtitle != null) Text(subtitle, color = marcoDim, fontSize = 13.sp)
        }
        // A null handler makes the switch display-only, so each tap is handled once, by the row's
        // toggleable, which passes !checked to onToggle.
        Switch(checked = checked, onCheckedChange = null)
    }
}
