/*
 * Lists the signs of one group; each row shows a 40dp image and the name, and a tap opens the
 * detail route for that group and sign. Both the group and the sign name are URI-encoded, so names
 * with a slash or space stay one path segment. SignImage is shared with the detail screen, which
 * draws the same asset at 120dp.
 */
package com.quaritra.drive.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.data.model.TrafficSigns
import com.quaritra.drive.ui.theme.textArrow
import com.quaritra.drive.ui.theme.textPrimary

@Composable
fun TrafficLogoListScreen(navController: NavController, group: String) {
    val context = LocalContext.current
    // The lookup is keyed on group, so a different group reloads it. Only a null result selects
    // the empty message below; an empty list would render an empty card.
    val signs = remember(group) { TrafficSigns.signs(context, group) }
    ListsPage(navController, group) {
        if (signs == null) {
            ListsEmpty("暂无该类标志")
        } else ListsCard {
            signs.forEachIndexed { i, sign ->
                if (i > 0) MineRowDivider()
                // clickable comes before padding, so the whole padded row takes the tap, not just
                // its content.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { navController.navigate("traffic_logo_detail/${Uri.encode(group)}/${Uri.encode(sign.name)}") }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SignImage(sign.image, 40.dp)
                    Spacer(modifier = Modifier.width(14.dp))
                    Text(text = sign.name, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 15.sp)
                    Text("›", color = textArrow, fontSize = 18.sp)
                }
            }
        }
    }
}

@Composable
internal fun SignImage(image: String, size: Dp) {
    val context = LocalContext.current
    // The file is read from the assets folder signs/ and decoded once per image name; use closes
    // the stream after decoding.
    val bitmap = remember(image) { context.assets.open("signs/$image").use { BitmapFactory.decodeStream(it) }.asImageBitmap() }
    Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(size))
}
