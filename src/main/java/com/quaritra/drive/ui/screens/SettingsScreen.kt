/*
 * Edits three stored preferences: the auto-next switch, a font scale from 0 to 100, and a theme
 * key out of standard, eye and night. Each control reads its starting value from Prefs once, keeps
 * it in remembered state, and writes every change straight back to Prefs, so there is no save
 * button. A second card links to the agreement and privacy pages through webRoute.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.ui.theme.elevatedSurface
import com.quaritra.drive.ui.theme.onPrimary
import com.quaritra.drive.ui.theme.pageBackground
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.util.Prefs

/** The settings QuestionScreen reads: setting_auto_next, setting_font_scale, setting_theme. */
@Composable
fun SettingsScreen(navController: NavController) {
    // Read once when the screen enters composition. Changes stored elsewhere while this screen
    // stays open are not picked up.
    val autoNext = remember { mutableStateOf(Prefs.getBoolean("setting_auto_next", false)) }
    // Defaults to 50, the middle of the slider's 0..100 range.
    val fontScale = remember { mutableStateOf(Prefs.getInt("setting_font_scale", 50)) }
    // Defaults to "standard" when no theme has been stored.
    val theme = remember { mutableStateOf(Prefs.getString("setting_theme", "standard")) }

    // Scrollable, so the cards stay reachable on short screens.
    Column(Modifier.fillMaxSize().background(pageBackground).verticalScroll(rememberScrollState())) {
        MineBackTitle(navController, "设置")
        Column(Modifier.mineCard().padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("答对自动跳转下一题", Modifier.weight(1f), color = textPrimary, fontSize = 15.sp)
                // State and Prefs are updated together, so the switch and the stored value stay in
                // step.
                Switch(checked = autoNext.value, onCheckedChange = {
                    autoNext.value = it
                    Prefs.putBoolean("setting_auto_next", it)
                })
            }
            Spacer(Modifier.height(12.dp))
            Text("字号调节", color = textPrimary, fontSize = 15.sp)
            // onValueChange fires repeatedly while dragging, so Prefs.putInt runs on every step.
            // toInt truncates, so 49.8 is stored as 49.
            Slider(value = fontScale.value.toFloat(), valueRange = 0f..100f, onValueChange = {
                fontScale.value = it.toInt()
                Prefs.putInt("setting_font_scale", fontScale.value)
            })
            Spacer(Modifier.height(12.dp))
            Text("主题选择", color = textPrimary, fontSize = 15.sp)
            Spacer(Modifier.height(10.dp))
            Row {
                // Each label maps to the key stored under setting_theme; the selected option is
                // the one whose key equals theme.value.
                listOf("标准" to "standard", "护眼" to "eye", "夜间" to "night").forEach { (label, key) ->
                    val on = theme.value == key
                    Text(
                        label,
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (on) primary else elevatedSurface)
                            .clickable { theme.value = key; Prefs.putString("setting_theme", key) }
                            .padding(vertical = 10.dp),
                        color = if (on) onPrimary else textPrimary, fontSize = 14.sp, textAlign = TextAlign.Center
                    )
                    // Adds a gap after every option except the one keyed "night". This relies on
                    // "night" being last; reordering the list would leave a trailing gap.
                    if (key != "night") Spacer(Modifier.width(10.dp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Column(Modifier.mineCard()) {
            // Both links open webRoute with a page file name and a title.
            MineLinkRow("用户协议") { navController.navigate(webRoute("agreement.html", "用户协议")) }
            MineLinkRow("隐私政策") { navController.navigate(webRoute("privacy.html", "隐私政策")) }
        }
    }
}
