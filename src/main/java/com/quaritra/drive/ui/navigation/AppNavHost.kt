/*
 * Declares the app's navigation graph: every destination is a string route, starting at splash,
 * with typed arguments declared through small helpers. Most destinations call a route function
 * with the controller and invoke its result with the composable scope and the back-stack entry.
 * The favourites and question destinations share one argument set that differs only in the default
 * practice type.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.quaritra.drive.ui.screens.OnboardingScreen

/**
 * Each name becomes a non-nullable argument of that type with no default, so the path must supply
 * it.
 */
private fun ints(vararg names: String) = names.map { navArgument(it) { type = NavType.IntType } }
private fun strs(vararg names: String) = names.map { navArgument(it) { type = NavType.StringType } }
/**
 * A null default also makes the argument nullable, so the webview's url and title may be left out;
 * a non-null default is used whenever the link omits the value.
 */
private fun str(name: String, default: String?) = navArgument(name) {
    type = NavType.StringType; nullable = default == null; defaultValue = default
}
/**
 * practiceType takes the given default and subjectType defaults to 1, while the three category
 * fields default to empty strings, so a link with only practiceType and subjectType leaves them
 * empty.
 */
private fun questionArgs(practiceType: String): List<NamedNavArgument> = listOf(
    str("practiceType", practiceType),
    navArgument("subjectType") { type = NavType.IntType; defaultValue = 1 },
    str("catType", ""), str("catValue", ""), str("catTitle", ""),
)

@Composable
fun AppNavHost(navController: NavHostController) {
    NavHost(navController, startDestination = "splash") {
        composable("splash") { entry -> AppNavSplashRoute(navController)(this, entry) }
        composable("onboarding") { OnboardingScreen(navController) }
        composable("home") { entry -> HomeRoute(navController)(this, entry) }
        composable("mine") { entry -> MineRoute(navController)(this, entry) }
        composable("login") { entry -> RegisterRoute(navController)(this, entry) }
        composable("settings") { entry -> AppNavSettingsRoute(navController)(this, entry) }
        // With no query placeholders in this route, practiceType always takes its default of
        // collect when QuestionRoute reads it.
        composable("favorites", questionArgs("collect")) { entry -> QuestionRoute(navController)(this, entry) }
        composable("study_records") { entry -> AppNavStudyRecordsRoute(navController)(this, entry) }
        composable("wrong_questions") { entry -> WrongQuestionsRoute(navController)(this, entry) }
        // wrong_book is the route that HomeScreen and ExamResultScreen navigate to;
        // wrong_questions is served by a different route function.
        composable("wrong_book") { entry -> WrongQuestionsAltRoute(navController)(this, entry) }
        composable("traffic_logo_category") { entry -> AppNavTrafficLogoCategoryRoute(navController)(this, entry) }
        composable("traffic_logo_list/{group}", strs("group")) { entry -> AppNavTrafficLogoListRoute(navController)(this, entry) }
        composable("traffic_logo_detail/{group}/{name}", strs("group", "name")) { entry -> AppNavTrafficLogoDetailRoute(navController)(this, entry) }
        composable("webview?url={url}&title={title}", listOf(str("url", null), str("title", null))) { entry ->
            AppNavWebViewRoute(navController)(this, entry)
        }
        composable("feedback") { entry -> AppNavFeedbackRoute(navController)(this, entry) }
        composable("practice/{subjectType}", ints("subjectType")) { entry -> PracticeRoute(navController)(this, entry) }
        // Query-style route: every value is optional and falls back to questionArgs, which is how
        // the home grid links here with only practiceType and subjectType.
        composable(
            "question?practiceType={practiceType}&subjectType={subjectType}&catType={catType}&catValue={catValue}&catTitle={catTitle}",
            questionArgs("order"),
        ) { entry -> QuestionRoute(navController)(this, entry) }
        // practiceType is read as a String segment, while subjectType and currentIndex must parse
        // as integers.
        composable("question_progress/{practiceType}/{subjectType}/{currentIndex}", strs("practiceType") + ints("subjectType", "currentIndex")) { entry ->
            QuestionProgressRoute(navController)(this, entry)
        }
        composable(
            "practice_result/{practiceType}/{subjectType}/{total}/{correct}/{wrong}/{time}",
            strs("practiceType") + ints("subjectType", "total", "correct", "wrong", "time"),
        ) { entry -> PracticeResultRoute(navController)(this, entry) }
        composable("simulation_exam/{subjectType}", ints("subjectType")) { entry -> SimulationExamRoute(navController)(this, entry) }
        composable(
            "exam_result/{subjectType}/{score}/{total}/{correct}/{wrong}/{minutes}",
            ints("subjectType", "score", "total", "correct", "wrong", "minutes"),
        ) { entry -> ExamResultRoute(navController)(this, entry) }
        composable("chapter_questions/{subjectType}/{chapter}", ints("subjectType") + strs("chapter")) { entry ->
            AppNavChapterQuestionsRoute(navController)(this, entry)
        }
        composable("choice500/{subjectType}", ints("subjectType")) { entry -> AppNavChoice500Route(navController)(this, entry) }
        composable("hard_question/{subjectType}", ints("subjectType")) { entry -> AppNavHardQuestionRoute(navController)(this, entry) }
        composable("secrecy/{subjectType}", ints("subjectType")) { entry -> AppNavSecrecyRoute(navController)(this, entry) }
    }
}
