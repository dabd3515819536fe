/*
 * Lists each traffic-sign group from TrafficSigns with its sign count, and a tap on a row opens
 * that group's list route. The group name is URI-encoded, so a name containing a slash or space
 * still fills just one path segment.
 */
package com.quaritra.drive.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.quaritra.drive.data.model.TrafficSigns

@Composable
fun TrafficLogoCategoryScreen(navController: NavController) {
    val context = LocalContext.current
    val groups = remember { TrafficSigns.load(context) }
    ListsPage(navController, "交通标志") {
        ListsCard {
            groups.forEachIndexed { i, (group, signs) ->
                if (i > 0) MineRowDivider()
                ListsRow(group, "${signs.size} 个") {
                    navController.navigate("traffic_logo_list/${Uri.encode(group)}")
                }
            }
        }
    }
}
