/*
 * Parses the bundled traffic sign catalogue from assets into named groups of signs, keeping the
 * order of the file.
 */
package com.quaritra.drive.data.model

import android.content.Context
import org.json.JSONArray

class TrafficSign(val name: String, val meaning: String, val image: String)

/** Reads assets/traffic_signs.json: groups in file order, each with its signs. */
object TrafficSigns {
    fun load(context: Context): List<Pair<String, List<TrafficSign>>> {
        val groups = JSONArray(context.assets.open("traffic_signs.json").bufferedReader().use { it.readText() })
        return (0 until groups.length()).map { i ->
            val g = groups.getJSONObject(i)
            val signs = g.getJSONArray("signs")
            g.getString("group") to (0 until signs.length()).map { j ->
                val s = signs.getJSONObject(j)
                TrafficSign(s.getString("name"), s.getString("meaning"), s.getString("image"))
            }
        }
    }

    /**
     * Re-reads and parses the whole asset on each call, and returns null when no group has exactly
     * this name.
     */
    fun signs(context: Context, group: String): List<TrafficSign>? = load(context).firstOrNull { it.first == group }?.second
}
