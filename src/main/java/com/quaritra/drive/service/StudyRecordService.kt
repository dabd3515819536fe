/*
 * Keeps daily study counters in one JSON object in Prefs and derives history, streak, day count
 * and total minutes from it. Every update reads the whole object, adds to today's three counters
 * and writes the object back. Each reader parses it again, so the results always reflect the
 * latest write.
 */
package com.quaritra.drive.service

import com.quaritra.drive.data.db.StudyTotals
import com.quaritra.drive.util.Prefs
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Per-day study activity, kept in Prefs "study_records" as JSON {"yyyy-MM-dd": [answered, correct, minutes]}. */
object StudyRecordService {
    data class DayRecord(val date: String, val answered: Int, val correct: Int, val minutes: Int)

    private const val KEY = "study_records"

    /**
     * Gives the local date shifted by offset days, e.g. -1 for yesterday; the zero-padded
     * year-first format makes string order match date order, which the descending sort in records
     * depends on.
     */
    private fun day(offset: Int = 0): String {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, offset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }

    private fun all() = JSONObject(Prefs.getString(KEY, "{}"))

    private fun addToday(answered: Int, correct: Int, minutes: Int) {
        val all = all()
        // A day with no entry yet starts from three zeros.
        val d = all.optJSONArray(day()) ?: JSONArray("[0,0,0]")
        all.put(day(), JSONArray(listOf(d.getInt(0) + answered, d.getInt(1) + correct, d.getInt(2) + minutes)))
        Prefs.putString(KEY, all.toString())
    }

    fun recordAnswer(correct: Boolean) = addToday(1, if (correct) 1 else 0, 0)

    fun addSessionMinutes(minutes: Int) = addToday(0, 0, minutes)

    /** Seeds today with the database totals when there are no records yet. */
    fun ensureSeeded(totals: StudyTotals) {
        // Seeding runs only while no day exists at all, so it happens at most once; the correct
        // count is rounded down, e.g. 9 answered at 77% gives 693 / 100 = 6.
        if (all().length() == 0 && totals.answered > 0) addToday(totals.answered, totals.answered * totals.accuracy / 100, 0)
    }

    fun records(): List<DayRecord> {
        val all = all()
        // Days whose answered count and minutes are both zero are left out, so they count neither
        // as study days nor toward a streak.
        return all.keys().asSequence().map { k ->
            val a = all.getJSONArray(k)
            DayRecord(k, a.getInt(0), a.getInt(1), a.getInt(2))
        }.filter { it.answered > 0 || it.minutes > 0 }.sortedByDescending { it.date }.toList()
    }

    /** Consecutive active days ending today, or ending yesterday while today has no activity yet. */
    fun streak(): Int {
        val active = records().map { it.date }.toSet()
        // When today has no activity the count starts from yesterday, so the streak stays intact
        // until the day ends; activity on the three previous days with none today gives 3.
        var offset = if (day() in active) 0 else -1
        var n = 0
        while (day(offset) in active) { n++; offset-- }
        return n
    }

    fun studyDays(): Int = records().size

    fun totalMinutes(): Int = records().sumOf { it.minutes }
}
