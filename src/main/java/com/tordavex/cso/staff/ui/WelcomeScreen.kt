/*
 * Shows the app's first-run welcome flow: a three-page intro, a read-only demo with fictional
 * data, and a route into the login screen. The route and page index are held in saveable state.
 * The route starts at Login when a stored flag says the welcome flow was already left for login.
 * openLogin sets that flag, so every path into login except the initial read goes through it. Back
 * presses, the top button and the page buttons all edit the same two state values. Text comes from
 * localize, and the welcome layout is mirrored right-to-left only for Arabic.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.R
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.NfcLoginScan
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import com.tordavex.cso.staff.ui.theme.csoBackground

@Composable
fun WelcomeScreen(
    state: CsoUiState,
    onLanguage: (String) -> Unit,
    onLogin: (String, String) -> Unit,
    onNfcLogin: (NfcLoginScan) -> Unit,
    onClearError: () -> Unit,
) {
    val context = LocalContext.current
    // The preferences handle is looked up once and reused across recompositions instead of on
    // every pass.
    val prefs = remember { context.getSharedPreferences("cso_welcome", Context.MODE_PRIVATE) }
    // Once the welcome flow has been left for login, later launches open the login directly.
    val route = rememberSaveable { mutableStateOf(if (prefs.getBoolean("seen_v1", false)) WelcomeRoute.Login else WelcomeRoute.Welcome) }
    // Zero-based intro page index, kept in 0..2 by the Back and Continue buttons; saved so
    // rotation keeps the current page.
    val page = rememberSaveable { mutableStateOf(0) }
    // The language code comes from the caller's state, so a chip tap only changes the text after
    // the caller updates state and recomposes.
    val lang = state.language

    // Back is intercepted only when there is somewhere to go inside this flow; on page 0 of
    // Welcome it falls through to the system. The enabled flag is recomputed on each
    // recomposition.
    BackHandler(enabled = route.value != WelcomeRoute.Welcome || page.value > 0) {
        // While a login is in progress the press is still consumed but ignored, so the user cannot
        // leave the login mid-request.
        if (state.loading) return@BackHandler
        when {
            // Leaving Login or Demo this way returns to Welcome but does not clear the stored
            // flag, so the next launch still opens Login.
            route.value != WelcomeRoute.Welcome -> route.value = WelcomeRoute.Welcome
            else -> page.value -= 1
        }
    }

    // The login branch sits outside the layout-direction provider, so it uses the surrounding
    // direction rather than the one picked from the language. The early return skips all welcome
    // content.
    if (route.value == WelcomeRoute.Login) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // Disabled during loading for the same reason the back handler ignores presses then.
            TextButton(onClick = { route.value = WelcomeRoute.Welcome }, enabled = !state.loading) {
                Text(localize(lang, "Back to CSO", "العودة إلى CSO", "Назад в CSO"))
            }
            LoginScreen(state = state, onLogin = onLogin, onNfcLogin = onNfcLogin, onClearError = onClearError)
        }
        return
    }

    // Only "AR" switches to right-to-left; every other code, including unknown ones, lays out
    // left-to-right.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (lang == "AR") LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        WelcomeCanvas {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                WelcomeLogo(54.dp)
                Spacer(Modifier.weight(1f))
                // One button does two jobs. In the demo it only exits back to Welcome, and the
                // flag stays unset. Everywhere else it leaves for login and stores the flag.
                TextButton(onClick = {
                    if (route.value == WelcomeRoute.Demo) {
                        route.value = WelcomeRoute.Welcome
                    } else {
                        openLogin(prefs, route)
                    }
                }) {
                    if (route.value == WelcomeRoute.Demo) Text(localize(lang, "Exit demo", "إنهاء العرض", "Выйти из демо"))
                    else Text(localize(lang, "Log in", "تسجيل الدخول", "Войти"))
                }
            }

            // The demo replaces the chips, headings, cards and pager. The page value is untouched,
            // so exiting the demo lands on the page it was opened from.
            if (route.value == WelcomeRoute.Demo) {
                SamplePreview(lang)
                Button(onClick = { openLogin(prefs, route) }) {
                    Text(localize(lang, "Log in to your company", "الدخول إلى شركتك", "Войти в свою компанию"))
                }
                // Returns from the content lambda only, so the canvas around it still renders.
                return@WelcomeCanvas
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The chip order here is the order shown. Each code matches one branch of
                // localize, with English as the fallback.
                listOf("EN", "AR", "RU").forEach { code ->
                    FilterChip(selected = lang == code, onClick = { onLanguage(code) }, label = { Text(code) })
                }
            }

            // Brand label, shown in English for every language.
            Text("CSO · STAFF OPERATIONS", color = csoActionBlue, style = MaterialTheme.typography.labelMedium)
            Text(
                when (page.value) {
                    // Headline per page; the else branch covers page 2, which is the only other
                    // value the buttons allow.
                    0 -> localize(lang, "A clearer day.\nA connected team.", "يوم أوضح.\nفريق مترابط.", "Ясный план дня.\nСплочённая команда.")
                    1 -> localize(lang, "One place for\nyour daily operations.", "مكان واحد\nلعملياتك اليومية.", "Вся ежедневная работа\nв одном месте.")
                    else -> localize(lang, "How would you\nlike to start?", "كيف تود\nأن تبدأ؟", "С чего хотите\nначать?")
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                when (page.value) {
                    0 -> localize(lang, "Bring people and daily operations together with CSO.", "اجمع فريقك وعملياتك اليومية مع CSO.", "Объедините людей и ежедневные процессы с CSO.")
                    1 -> localize(lang, "From the first shift to the next team review.", "من أول وردية إلى تقييم الفريق التالي.", "От первой смены до следующей оценки команды.")
                    else -> localize(lang, "Your real workspace, or a safe first look.", "مساحة عملك الحقيقية أو نظرة أولى آمنة.", "Ваша рабочая среда или безопасное знакомство.")
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The cards follow the same page index as the headings, so the three when blocks must
            // agree on which page is which.
            when (page.value) {
                0 -> {
                    WelcomeCard(localize(lang, "People, connected.", "فريق مترابط.", "Команда на связи."), localize(lang, "Attendance, shifts and team feedback in one place.", "الحضور والورديات وتقييم الفريق في مكان واحد.", "Посещаемость, смены и отзывы в одном месте."))
                    WelcomeCard(localize(lang, "Built around your company.", "مصمم لشركتك.", "Для вашей компании."), localize(lang, "Your companies, branches and teams. Your access rules.", "شركاتك وفروعك وفرقك، بصلاحياتك.", "Ваши компании, филиалы, команды и права доступа."))
                }
                1 -> {
                    WelcomeCard(localize(lang, "Plan the day", "خطط لليوم", "Планируйте день"), localize(lang, "Keep schedules and attendance in view.", "تابع الجداول والحضور.", "Расписание и посещаемость перед глазами."))
                    WelcomeCard(localize(lang, "Support your team", "ادعم فريقك", "Поддерживайте команду"), localize(lang, "Bring interviews, notes and reports together.", "اجمع المقابلات والملاحظات والتقارير.", "Интервью, заметки и отчёты вместе."))
                    WelcomeCard(localize(lang, "Keep access in context", "صلاحيات مناسبة", "Доступ по роли"), localize(lang, "People see the company information their role allows.", "يرى كل شخص معلومات الشركة المسموح بها لدوره.", "Каждый видит данные, разрешённые его ролью."))
                }
                else -> {
                    // Page 2 is the only place offering both exits: login, which stores the flag,
                    // and the demo, which does not.
                    WelcomeCard(localize(lang, "Existing customer?", "عميل حالي؟", "Уже клиент?"), localize(lang, "Open your company with your CSO credentials.", "افتح شركتك ببيانات دخول CSO.", "Войдите в компанию с учётной записью CSO.")) {
                        Button(onClick = { openLogin(prefs, route) }) { Text(localize(lang, "Log in", "تسجيل الدخول", "Войти")) }
                    }
                    WelcomeCard(localize(lang, "Want to explore CSO?", "هل تريد استكشاف CSO؟", "Хотите узнать CSO?"), localize(lang, "Explore a fictional company. No account needed.", "استكشف شركة خيالية دون حساب.", "Посмотрите вымышленную компанию без регистрации.")) {
                        OutlinedButton(onClick = { route.value = WelcomeRoute.Demo }) {
                            Text(localize(lang, "Try the demo", "جرّب العرض", "Попробовать демо"))
                        }
                        Text(localize(lang, "Read-only preview · Sample data only", "عرض للقراءة فقط · بيانات توضيحية فقط", "Только просмотр · Вымышленные данные"), style = MaterialTheme.typography.labelMedium)
                    }
                }
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The total of 3 is fixed and must match the number of pages handled above; for
                // example, page 0 shows "1 / 3".
                Text("${page.value + 1} / 3", style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                // The Back button is hidden on page 0 and Continue is hidden on page 2, which
                // keeps the page index inside 0..2.
                if (page.value > 0) {
                    TextButton(onClick = { page.value -= 1 }) { Text(localize(lang, "Back", "رجوع", "Назад")) }
                }
                if (page.value < 2) {
                    Button(onClick = { page.value += 1 }) { Text(localize(lang, "Continue", "متابعة", "Далее")) }
                }
            }
        }
    }
}

// Leaves the welcome flow for good: later launches open the login directly.
internal fun openLogin(prefs: SharedPreferences, route: MutableState<WelcomeRoute>) {
    // The flag is written with apply(), which saves in the background. The route switch below does
    // not wait for the write.
    prefs.edit().putBoolean("seen_v1", true).apply()
    route.value = WelcomeRoute.Login
}

/**
 * Draws the logo at a given size with corners rounded to 23% of that size; the 54dp call above
 * gives corners of about 12.4dp.
 */
@Composable
fun WelcomeLogo(logoSize: Dp = 64.dp) {
    Image(
        painter = painterResource(R.drawable.cso_logo),
        contentDescription = "CSO",
        modifier = Modifier.size(logoSize).clip(RoundedCornerShape(logoSize * 0.23f)),
    )
}

/**
 * Full-screen backdrop that keeps content out of system bars and cutouts, and centres a scrolling
 * column at most 560dp wide at the top. The padding is applied after the scroll, so it scrolls
 * with the content. Children are spaced 24dp apart.
 */
@Composable
private fun WelcomeCanvas(content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize().background(csoBackground).safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            content = content,
        )
    }
}

/**
 * Rounded card with a bold title, secondary body text and optional action content below it; with
 * no actions, only the two texts show.
 */
@Composable
private fun WelcomeCard(title: String, body: String, actions: @Composable ColumnScope.() -> Unit = {}) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            actions()
        }
    }
}

@Composable
private fun SamplePreview(lang: String) {
    // The selected role survives rotation, but the state is dropped when the preview leaves
    // composition, so re-entering the demo starts at CEO again.
    val role = rememberSaveable { mutableStateOf("CEO") }
    Text(
        localizePreview(lang, "DEMO · SAMPLE DATA · READ ONLY", "عرض تجريبي · بيانات توضيحية · للقراءة فقط", "ДЕМО · ПРИМЕРЫ · ТОЛЬКО ПРОСМОТР"),
        color = csoActionBlue,
        style = MaterialTheme.typography.labelMedium,
    )
    Text("Demo Company", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
    Text(
        localizePreview(
            lang,
            "A small preview of CSO. All names, hours and notes below are fictional. Nothing here changes company records.",
            "معاينة مختصرة لـ CSO. جميع الأسماء والساعات والملاحظات خيالية ولا تغيّر سجلات أي شركة.",
            "Краткий обзор CSO. Все имена, часы и заметки вымышлены. Данные компаний не изменяются.",
        ),
    )
    // Scrolls sideways so the three role chips still fit on narrow screens.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf("CEO", "Manager", "Employee").forEach { item -> FilterChip(selected = role.value == item, onClick = { role.value = item }, label = { Text(item) }) }
    }
    // The else branch serves "Employee", the only other value the chips can set.
    when (role.value) {
        "CEO" -> {
            // Card text is fixed English sample data whatever the language, as the footer note
            // below says; only the layout direction follows the language.
            WelcomeCard("Company overview", "2 branches · 3 sample employees\nHarbour Branch · Garden Branch\nOperations · Service")
            WelcomeCard("Team Performance", "Sample manager review\nAlex Morgan — Service\nCommunication: YES\nManager note: Explains the daily plan clearly and checks that everyone understands their tasks.")
        }
        "Manager" -> {
            WelcomeCard("Roster Board", "Example shift · 08:00–16:00\nAlex Morgan · Service\nSam Taylor · Operations\nJordan Lee · Service")
            WelcomeCard("Attendance", "Example completed shift\nAlex Morgan\nCheck-in 08:00 · Check-out 16:00\nBreak 30 min · Work 7 h 30 min\nIllustrative values, not a live work report.")
        }
        else -> {
            WelcomeCard("My shift", "Example · Harbour Branch\n08:00–16:00 · Service\nBreak: 30 minutes")
            WelcomeCard("My feedback", "Sample manager note\nYou support your colleagues and communicate clearly. Next focus: review the opening checklist before the shift.")
        }
    }
    Text(
        localizePreview(
            lang,
            "Preview cards are in English. The full workspace requires your company's login. This preview does not send messages, run AI or create exports.",
            "بطاقات المعاينة بالإنجليزية. مساحة العمل الكاملة تتطلب تسجيل دخول شركتك. لا يرسل العرض رسائل ولا يشغّل الذكاء الاصطناعي ولا ينشئ صادرات.",
            "Карточки примеров на английском. Полная рабочая среда доступна после входа в компанию. Демо не отправляет сообщения, не использует ИИ и не создаёт экспорты.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * An unmatched code falls back to English; the match is case-sensitive, so "ar" also gets English.
 */
private fun localize(lang: String, en: String, ar: String, ru: String): String = when (lang) {
    "AR" -> ar
    "RU" -> ru
    else -> en
}

/**
 * Delegates to localize, so preview labels use the same codes and fallback.
 */
private fun localizePreview(lang: String, en: String, ar: String, ru: String): String = localize(lang, en, ar, ru)
