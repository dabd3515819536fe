/*
 * Holds one question as loaded from the topics table, together with the answer given to it in each
 * practice mode, and judges answers by comparing sets of option letters.
 */
package com.quaritra.drive.data.model

import org.json.JSONArray

enum class PracticeMode { ORDER, SPRINT, HIGH, CATEGORY, FALLIBILITY, SECRECY }

class TopicForm(
    val id: Int, val subjectType: Int, val chapter: String, val question: String,
    val topicType: Int, val options: String, val answer: String,
    val analysis: String, val topicImg: String, var isCollect: Int,
) {
    private val answers = HashMap<PracticeMode, String>()

    val collect: Boolean get() = isCollect == 1

    fun getAnswer(mode: PracticeMode): String = answers[mode] ?: ""

    fun setAnswer(mode: PracticeMode, answer: String) { answers[mode] = answer }

    /**
     * Case, order and separators are ignored: "b,a" and "AB" both match a stored "A,B"; an answer
     * with no letters is never correct.
     */
    fun isCorrectAnswer(answer: String): Boolean = letters(answer).isNotEmpty() && letters(answer) == letters(this.answer)

    /**
     * Returns the same fixed pair of lettered options for every topic, regardless of the options
     * field.
     */
    fun judgeOptions(): List<Pair<String, String>> = listOf("A" to "正确", "B" to "错误")

    /** options is a JSON array of texts; letters A, B, C... follow their order. */
    fun decodedOptions(): List<Pair<String, String>> {
        if (options.isBlank()) return emptyList()
        val a = JSONArray(options)
        return (0 until a.length()).map { ('A' + it).toString() to a.getString(it) }
    }

    fun decodedStandardAnswer(): String = letters(answer).joinToString(",")

    /**
     * Non-letters are dropped and duplicates collapse, so "A, A, B" yields the sorted set {A, B}.
     */
    private fun letters(s: String) = s.uppercase().filter { it in 'A'..'Z' }.map { it.toString() }.toSortedSet()
}
