/*
 * Reads the question bank and answer statistics straight from the shared database. getStudyTotals
 * and getWrongQuestionStats each run one aggregate query. topics builds TopicForm objects for a
 * caller-supplied condition and then attaches each stored answer, by practice mode, to the
 * matching object.
 */
package com.quaritra.drive.data.db

import com.quaritra.drive.data.model.PracticeMode
import com.quaritra.drive.data.model.TopicForm

data class StudyTotals(val answered: Int = 0, val accuracy: Int = 0)

data class WrongQuestionStats(val totalWrongQuestions: Int = 0)

class TopicDao {
    fun getStudyTotals(): StudyTotals =
        DatabaseManager.db.rawQuery("SELECT COUNT(*), TOTAL(correct) FROM answers", null).use { c ->
            c.moveToFirst()
            val answered = c.getInt(0)
            // Accuracy is a whole-number percentage rounded down: 7 correct of 9 answered gives
            // 700 / 9 = 77, and with no answers it is 0 instead of a division by zero.
            StudyTotals(answered, if (answered > 0) c.getInt(1) * 100 / answered else 0)
        }

    fun getWrongQuestionStats(subjectType: Int?): WrongQuestionStats {
        val sql = "SELECT COUNT(*) FROM wrong w JOIN topics t ON t.id = w.topic_id"
        // A null subject counts wrong topics across all subjects; otherwise the join on topics
        // restricts the count to that subject.
        val c = if (subjectType == null) DatabaseManager.db.rawQuery(sql, null)
        else DatabaseManager.db.rawQuery("$sql WHERE t.subject = ?", arrayOf(subjectType.toString()))
        return c.use { it.moveToFirst(); WrongQuestionStats(it.getInt(0)) }
    }

    /** Topics matching [where] (an SQL condition with ? placeholders), in bank order, with stored answers filled in. */
    fun topics(where: String, vararg args: Any): List<TopicForm> {
        val db = DatabaseManager.db
        // where is pasted into the SQL text, so values must come through args as ? placeholders;
        // each arg is bound as its toString form.
        val list = db.rawQuery(
            "SELECT id, subject, chapter, question, type, options, answer, analysis, img, collect FROM topics WHERE $where ORDER BY id",
            args.map { it.toString() }.toTypedArray(),
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                TopicForm(
                    c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4), c.getString(5),
                    c.getString(6), c.getString(7), c.getString(8), c.getInt(9),
                )
            }.toList()
        }
        val byId = list.associateBy { it.id }
        // Every answer row is read, not only those for the listed topics; rows whose topic is not
        // in this result are skipped by the map lookup.
        db.rawQuery("SELECT topic_id, mode, answer FROM answers", null).use { c ->
            while (c.moveToNext()) byId[c.getInt(0)]?.setAnswer(PracticeMode.valueOf(c.getString(1)), c.getString(2))
        }
        return list
    }
}
