/*
 * Owns the app's single SQLite database and fills it once from a bundled JSON question bank. The
 * helper creates three tables: topics holds the question data and a favourite flag, answers holds
 * one answer per topic and practice mode, and wrong holds ids of topics answered wrongly. init
 * must run before db is read, because db dereferences the helper with !!. awaitImport then loads
 * questions.json on the IO dispatcher under a mutex, so two concurrent callers cannot both import
 * into the empty table.
 */
package com.quaritra.drive.data.db

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

private class DriveDbHelper(context: Context) : SQLiteOpenHelper(context, "drive.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE topics (id INTEGER PRIMARY KEY, subject INTEGER, chapter TEXT, question TEXT, type INTEGER," +
                " options TEXT, answer TEXT, analysis TEXT, img TEXT, tags TEXT, collect INTEGER DEFAULT 0)"
        )
        // The composite key allows at most one stored answer per topic and mode, which lets a
        // REPLACE insert overwrite the earlier answer.
        db.execSQL("CREATE TABLE answers (topic_id INTEGER, mode TEXT, answer TEXT, correct INTEGER, PRIMARY KEY (topic_id, mode))")
        db.execSQL("CREATE TABLE wrong (topic_id INTEGER PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

object DatabaseManager {
    private var helper: SQLiteOpenHelper? = null
    private val mutex = Mutex()

    /**
     * Each read goes through the helper's writable database and throws NullPointerException if
     * init has not run.
     */
    val db: SQLiteDatabase get() = helper!!.writableDatabase

    fun init(context: Context) {
        // Closing any previous helper lets init be called again without leaving the old connection
        // open.
        helper?.close()
        helper = DriveDbHelper(context.applicationContext)
    }

    /** Loads assets/questions.json into the topics table unless it is already there. */
    suspend fun awaitImport(context: Context): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // Only an empty topics table triggers the import, so a bank that is already loaded
                // is left as it is and the call just reports true.
                if (DatabaseUtils.queryNumEntries(db, "topics") == 0L) {
                    val json = context.assets.open("questions.json").bufferedReader().use { it.readText() }
                    importJson(JSONArray(json))
                }
                true
            } catch (e: Exception) {
                // Any failure, such as a missing asset or malformed JSON, becomes false; since
                // importJson inserts inside one transaction, a failed import leaves topics empty
                // and the next call tries again.
                false
            }
        }
    }

    // File layout: [{subject, chapter, topics: [{type, question, options?, answer, analysis, tags?, topicImg?}]}]
    private fun importJson(groups: JSONArray) {
        val d = db
        d.beginTransaction()
        try {
            // Ids run sequentially across all groups starting at 1, so id order equals file order;
            // two groups of 3 and 2 topics get ids 1–3 and 4–5.
            var id = 0
            for (g in 0 until groups.length()) {
                val group = groups.getJSONObject(g)
                val topics = group.getJSONArray("topics")
                for (i in 0 until topics.length()) {
                    val t = topics.getJSONObject(i)
                    d.insertOrThrow("topics", null, ContentValues().apply {
                        put("id", ++id)
                        put("subject", group.getInt("subject"))
                        put("chapter", group.getString("chapter"))
                        put("question", t.getString("question"))
                        put("type", t.getInt("type"))
                        // A topic without an options array stores an empty string, which
                        // decodedOptions reads as no options.
                        put("options", t.optJSONArray("options")?.toString() ?: "")
                        put("answer", t.getString("answer"))
                        put("analysis", t.optString("analysis"))
                        put("img", t.optString("topicImg"))
                        // The tags text is wrapped in commas, e.g. "a,b" becomes ",a,b,", so every
                        // tag, the first and last included, sits between commas; missing tags give
                        // ",,".
                        put("tags", "," + t.optString("tags") + ",")
                    })
                }
            }
            // Without this mark endTransaction rolls back every insert, so an exception part way
            // through leaves no topics behind.
            d.setTransactionSuccessful()
        } finally {
            d.endTransaction()
        }
    }
}
