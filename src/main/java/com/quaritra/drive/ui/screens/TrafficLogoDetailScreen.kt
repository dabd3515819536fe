/*
 * Shows one traffic sign found by group and name. The first card holds its image at 120dp, its
 * name and its group, and the second holds its meaning; if the sign can't be found, an empty
 * message shows instead.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.data.model.TrafficSigns
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary

@Composable
fun TrafficLogoDetailScreen(navController: NavController, group: String, name: String) {
    val context = LocalContext.current
    // The lookup is keyed on both arguments, so it reruns when either changes. The result is null
    // when the group has no signs or none of them has this exact name; if two signs share a name,
    // the first one wins.
    val sign = remember(group, name) { TrafficSigns.signs(context, group)?.firstOrNull { it.name == name } }
    ListsPage(navController, "标志详情") {
        if (sign == null) {
            ListsEmpty("未找到该标志")
        } else {
            ListsCard {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SignImage(sign.image, 120.dp)
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(text = sign.name, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    // The group shown here comes from the screen argument, not from the sign
                    // itself.
                    Text(text = group, color = textSecondary, fontSize = 13.sp)
                }
            }
            ListsCard {
                Text(text = sign.meaning, modifier = Modifier.padding(18.dp), color = textPrimary, fontSize = 15.sp)
            }
        }
    }
}
