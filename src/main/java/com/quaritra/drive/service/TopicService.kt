/*
 * Wraps the question tables for the rest of the app. It records answers per practice mode, keeps
 * the wrong-question list and the favourite flags, and fetches topics or chapter counts, either
 * through TopicDao or with direct queries on the shared database.
 */
package com.quaritra.drive.service

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quaritra.drive.data.db.DatabaseManager
import com.quaritra.drive.data.db.TopicDao
import com.quaritra.drive.data.model.PracticeMode
import com.quaritra.drive.data.model.TopicForm

object TopicService {
    val topicDao = TopicDao()

    /** Keeps the answer for this mode; a wrong answer puts the topic into the wrong book. */
    fun submitAnswer(topicId: Int, mode: PracticeMode, answer: String) {
        // An unknown topic id is ignored without error; the topic is loaded only to judge the
        // answer against its stored key.
        val topic = topicDao.topics("id = ?", topicId).firstOrNull() ?: return
        val correct = topic.isCorrectAnswer(answer)
        val db = DatabaseManager.db
        // REPLACE on the (topic_id, mode) key keeps just the latest answer for each mode.
        db.insertWithOnConflict("answers", null, ContentValues().apply {
            put("topic_id", topicId); put("mode", mode.name); put("answer", answer); put("correct", if (correct) 1 else 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // This method only ever adds to the wrong list, so a later correct answer leaves the topic
        // there; IGNORE makes a repeated wrong answer a no-op instead of a key error.
        if (!correct) {
            db.insertWithOnConflict("wrong", null, ContentValues().apply { put("topic_id", topicId) }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /**
     * Removes one mode's answers for one subject only; the wrong list and answers stored under
     * other modes stay.
     */
    fun clearPracticeAnswers(subjectType: Int, mode: PracticeMode) {
        DatabaseManager.db.delete(
            "answers", "mode = ? AND topic_id IN (SELECT id FROM topics WHERE subject = ?)",
            arrayOf(mode.name, subjectType.toString()),
        )
    }

    fun getTopicsByChapter(subjectType: Int, chapter: String) = topicDao.topics("subject = ? AND chapter = ?", subjectType, chapter)

    fun getTopicsByType(subjectType: Int, topicType: Int) = topicDao.topics("subject = ? AND type = ?", subjectType, topicType)

    /**
     * Chapters come in the order of their first topic id, which is bank order, each paired with
     * its number of topics.
     */
    fun getChapters(subjectType: Int): List<Pair<String, Int>> =
        DatabaseManager.db.rawQuery(
            "SELECT chapter, COUNT(*) FROM topics WHERE subject = ? GROUP BY chapter ORDER BY MIN(id)",
            arrayOf(subjectType.toString()),
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toList() }

    fun getAllCollectedTopics(): List<TopicForm> = topicDao.topics("collect = 1")

    fun setCollect(topicId: Int, collected: Boolean) {
        DatabaseManager.db.update(
            "topics", ContentValues().apply { put("collect", if (collected) 1 else 0) }, "id = ?", arrayOf(topicId.toString()),
        )
    }
}
