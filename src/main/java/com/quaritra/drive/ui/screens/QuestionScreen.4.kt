package com.quaritra.drive.ui.screens

import com.quaritra.drive.data.model.PracticeMode
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.viewmodel.SubjectViewModel

// ═══════════════════════════════════════════════════════════════════
// 辅助函数
// ═══════════════════════════════════════════════════════════════════

private fun loadQuestions(
    practiceType: String,
    subjectType: Int,
    catType: String,
    catValue: String
): List<TopicForm> {
    // Unknown types, and unknown category kinds, fall back to the full order list. A non-numeric
    // type value becomes topicType 0.
    return when (practiceType) {
        "order" -> SubjectViewModel.getOrderPracticeTopics(subjectType)
        // random 用冲刺题单
        "random" -> SubjectViewModel.selectSprintTopicLists(subjectType)
        "random20" -> datedSlice(subjectType, 20, shuffle = true)
        "daily" -> datedSlice(subjectType, 10, shuffle = false)
        "wrong" -> SubjectViewModel.getAllWrongPracticeTopics()
        "collect" -> SubjectViewModel.getAllCollectedTopics()
        // 按章练习/按类练习
        "category" -> when (catType) {
            "chapter" -> com.quaritra.drive.service.TopicService.getTopicsByChapter(subjectType, catValue)
            "type" -> com.quaritra.drive.service.TopicService.getTopicsByType(subjectType, catValue.toIntOrNull() ?: 0)
            else -> SubjectViewModel.getOrderPracticeTopics(subjectType)
        }
        // 未做题:顺序列表中 answer 为空的题
        "undone" -> SubjectViewModel.getOrderPracticeTopics(subjectType).filter { it.getAnswer(PracticeMode.ORDER).isEmpty() }
        "secrecy_a", "secrecy_b", "secrecy_c" -> secrecyPart(subjectType, practiceType)
        "simulation" -> SubjectViewModel.getExamTopics(subjectType)
        "sprint", "fallibility", "choice", "high" ->
            SubjectViewModel.selectChoice500TopicLists(subjectType, practiceType)
        "single" -> byType(subjectType, 2, 20)
        "multi" -> byType(subjectType, 3, 20)
        "judge" -> byType(subjectType, 1, 20)
        "image" -> SubjectViewModel.getOrderPracticeTopics(subjectType).filter { it.topicImg.isNotEmpty() }.take(20)
        "case20" -> datedSlice(subjectType, 20, shuffle = false)
        else -> SubjectViewModel.getOrderPracticeTopics(subjectType)
    }
}

/** 各练习类型的题量上限 */
private fun questionLimitFor(practiceType: String) = when (practiceType) {
    "high", "choice" -> 300
    "single", "judge", "multi", "case20", "image", "random20" -> 20
    "daily" -> 10
    "undone", "order", "category", "secrecy_a", "secrecy_b", "secrecy_c" -> -1
    else -> 100
}

fun modeOf(practiceType: String) = when (practiceType) {
    "random" -> PracticeMode.SPRINT
    "sprint" -> PracticeMode.SPRINT
    "high" -> PracticeMode.HIGH
    "order" -> PracticeMode.ORDER
    "category" -> PracticeMode.CATEGORY
    "daily" -> PracticeMode.ORDER
    "image" -> PracticeMode.ORDER
    "undone" -> PracticeMode.ORDER
    "single" -> PracticeMode.ORDER
    "multi" -> PracticeMode.ORDER
    "judge" -> PracticeMode.ORDER
    "case20" -> PracticeMode.ORDER
    "fallibility" -> PracticeMode.FALLIBILITY
    "secrecy", "secrecy_a", "secrecy_b", "secrecy_c" -> PracticeMode.SECRECY
    "random20", "wrong", "collect" -> PracticeMode.ORDER
    "choice" -> PracticeMode.HIGH  // 精选500 用 HIGH 模式
    "simulation" -> PracticeMode.ORDER
    else -> PracticeMode.ORDER
}

private fun titleOf(practiceType: String) = when (practiceType) {
    "order" -> "顺序练习"
    "random" -> "随机练习"
    "random20" -> "随机二十题"
    "daily" -> "今日十题"
    "wrong" -> "错题练习"
    "collect" -> "收藏练习"
    "category" -> "分类练习"
    "undone" -> "未做题"
    "secrecy" -> "考前密卷"
    "secrecy_a" -> "套卷甲"
    "secrecy_b" -> "套卷乙"
    "secrecy_c" -> "套卷丙"
    "simulation" -> "模拟考试"
    "fallibility" -> "易错练习"
    "sprint" -> "冲刺练习"
    "single" -> "单选题"
    "multi" -> "多选题"
    "judge" -> "判断题"
    "image" -> "图题"
    "case20" -> "案例二十题"
    "choice" -> "精选500题"
    "high" -> "高频易错"
    else -> "练习"
}

/** 按日期索引从全量顺序题库切片:同一天内容稳定、次日切到下一段;
 *  shuffle=true 时用当天固定随机种子打乱再取,确定性。 */
private fun datedSlice(subjectType: Int, count: Int, shuffle: Boolean): List<TopicForm> {
    val pool = SubjectViewModel.getOrderPracticeTopics(subjectType)
    if (pool.isEmpty()) return emptyList()
    val day = dayIndex()
    // Seeding with the day index keeps the shuffled order identical for the whole day.
    val src = if (shuffle) pool.shuffled(kotlin.random.Random(day)) else pool
    // Start offset moves by count each day, so consecutive days take consecutive blocks. Example:
    // day 810365, count 20, 1500 topics gives start 16207300 % 1500 = 1300, so topics 1300 to
    // 1319.
    val start = (day * count) % src.size
    // Indices wrap modulo the pool size, so a pool smaller than count repeats topics instead of
    // failing.
    return (0 until count).map { src[(start + it) % src.size] }
}

/** 从顺序题库按 topicType 过滤:单选=2 多选=3 判断=1,取前 limit 题 */
private fun byType(subjectType: Int, topicType: Int, limit: Int): List<TopicForm> {
    val pool = SubjectViewModel.getOrderPracticeTopics(subjectType)
    return pool.filter { it.topicType == topicType }.take(limit)
}

/** 当天日期序号(年*400+年内天),同一天稳定、换天变化 */
private fun dayIndex(): Int {
    val c = java.util.Calendar.getInstance()
    // Multiplying the year by 400, which exceeds the 366 days of any year, keeps the indices of
    // different years from colliding.
    return c.get(java.util.Calendar.YEAR) * 400 + c.get(java.util.Calendar.DAY_OF_YEAR)
}

/** 考前密卷:将密卷题库切为 3 份 */
private fun secrecyPart(subjectType: Int, type: String): List<TopicForm> {
    val all = SubjectViewModel.selectSecrecyTopicLists(subjectType)
    // An empty pool returns early, so no part is ever cut from zero topics.
    if (all.isEmpty()) return all
    // At least 1, so small pools still split. With 10 topics, third is 3: part a gets 0 to 2, part
    // b gets 3 to 5, and part c gets 6 to 9, taking the remainder.
    val third = (all.size / 3).coerceAtLeast(1)
    return when (type) {
        "secrecy_a" -> all.take(third)
        "secrecy_b" -> all.drop(third).take(third).let { it.ifEmpty { all } }
        else -> all.drop(third * 2).let { it.ifEmpty { all.takeLast(third.coerceAtMost(all.size)) } }
    }
}
