/*
 * Resolves screen copy in English, Russian or Arabic, and picks localized text out of server JSON
 * for tickets and messages. Screens can pass all three strings to the four-argument csoText. They
 * can also pass only the English text, which is both the fallback and the key into
 * csoExtraTranslations, through csoCopy or the composable csoText that reads LocalCsoLanguage.
 * Each text lookup returns the English text when the language or entry is unknown. The JSON
 * helpers lowercase the language to match keys under "translations", then fall back to raw fields
 * and finally to an empty string.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Current UI language code ("EN", "RU" or "AR"); English is the default.
val LocalCsoLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "EN" }

/**
 * Chooses among three strings the caller already holds, without touching the translation table.
 * The code is uppercased but not trimmed, so "ru" selects ru while " RU" falls to the else branch
 * and yields en. Any code other than RU or AR, including an empty string, yields English. Example:
 * csoText("ar", a, b, c) uppercases "ar" to "AR" and returns c, while csoText("de", a, b, c)
 * returns a. Use this form for text built at runtime, which the English-keyed table cannot cover.
 */
fun csoText(
    language: String,
    en: String,
    ru: String,
    ar: String
): String = when (language.uppercase()) {
    "RU" -> ru
    "AR" -> ar
    else -> en
}

/**
 * Table-backed lookup in which the English text is both the key and the fallback. The argument
 * order is language first, then text, which is the reverse of csoCopy, so swapping them makes the
 * language code be looked up as a key. Because the result is never null and never empty unless en
 * is, callers can display it directly.
 */
fun csoText(language: String, en: String): String {
    // The inner maps use upper-case "RU" and "AR" keys, so trimming and uppercasing let " ru",
    // "Ru" and "RU" all reach the same entry.
    val normalized = language.trim().uppercase()
    // English returns the input at once, and that result is the same one the fallback below would
    // give. Blank text is returned unchanged instead of being looked up, so an empty label stays
    // empty in every language.
    if (normalized == "EN" || en.isBlank()) return en
    // Two misses return the English text. The first is an English key absent from the table; the
    // match is exact, so case, punctuation and trailing spaces must agree, and "Username " or
    // "username" both miss "Username". The second is a language with no sub-entry, such as "FR".
    // Example: ("ar", "Password") normalizes to "AR" and returns that entry's Arabic string, while
    // ("de", "Password") returns "Password".
    return csoExtraTranslations[en]?.get(normalized) ?: en
}

// The copy-table lookup the screens call; a missing language reads as English.
fun csoCopy(text: String, language: String?): String = csoText(language ?: "EN", text)

/**
 * Composable shorthand for screens: it takes only the English text and uses the language provided
 * higher in the composition. It is chosen over the two-argument overload purely by argument count.
 * It can run only inside composable code, so view models or other plain code must call csoCopy or
 * the two-argument csoText with an explicit language. With no provider above, the local's default
 * "EN" applies and the text comes back unchanged.
 */
@Composable
fun csoText(en: String): String {
    // LocalCsoLanguage is created with staticCompositionLocalOf, so reads are not tracked
    // individually. Providing a new language recomposes the whole subtree under the provider, and
    // every label below switches language at once.
    val language = LocalCsoLanguage.current
    return csoCopy(en, language)
}

// For Arabic, ASCII digits are replaced with Arabic-Indic digits.
fun csoDigits(value: Any, language: String): String {
    // toString lets callers pass numbers or already formatted strings. Example: 12.5 becomes
    // "12.5" and 305 becomes "305" before any digit is swapped, so decimal points and signs come
    // from the value's own text form.
    val text = value.toString()
    // The comparison is exact, unlike csoText: only the upper-case code "AR" converts. "ar", " AR"
    // and every other code return the ASCII text untouched.
    if (language != "AR") return text
    // Each ASCII digit is replaced by the table character at index char - '0', so '7' takes index
    // 7 and '0' takes index 0. All other characters, such as '.', '-', ':', spaces or letters,
    // pass through in place, and digits that are already non-ASCII are left as they are. Indexing
    // a String yields a Char, so both branches produce one Char each and the output has the same
    // length as the input. Example: "12:05" keeps its colon at position 2 and swaps the four
    // digits around it. joinToString("") reassembles the characters with no separator.
    return text.map { char ->
        if (char in '0'..'9') "٠١٢٣٤٥٦٧٨٩"[char - '0'] else char
    }.joinToString("")
}

/**
 * Ticket title for the given language: the non-blank translations.<lang>.title if present,
 * otherwise the top-level "title", otherwise "". Example: {"title":"Door
 * stuck","translations":{"ru":{"title":"X"}}} gives "X" for "RU" and "Door stuck" for "AR".
 */
fun JsonObject.localizedTicketTitle(language: String): String =
    localizedTicketValue(language, "title") ?: rawString("title").orEmpty()

/**
 * The translated text lives under the key "body", but the untranslated fallback is read from the
 * top-level "description" field, not "body". A ticket with only {"description":"Leak"} shows
 * "Leak" in every language, and one with neither field shows an empty string.
 */
fun JsonObject.localizedTicketBody(language: String): String =
    localizedTicketValue(language, "body") ?: rawString("description").orEmpty()

/**
 * Messages store each translation directly as a string under translations.<lang>, not as an object
 * with named fields as tickets do. The fallback is the top-level "body" field.
 */
fun JsonObject.localizedMessageBody(language: String): String {
    // The safe cast makes a missing translations field, or one that is not a JSON object, act as
    // absent, so the raw body is shown.
    val translations = this["translations"] as? JsonObject
    // The language is lowercased to match keys such as "ru". A missing key or a JSON null there
    // falls through to the raw "body", then to "". Unlike the ticket helpers, there is no blank
    // check, so an empty translated string is returned as it is. jsonPrimitive requires a
    // primitive at that key, and an object or array there throws IllegalArgumentException instead
    // of falling back.
    return translations?.get(language.lowercase())?.jsonPrimitive?.contentOrNull
        ?: rawString("body").orEmpty()
}

/**
 * Returns null for a missing key or a JSON null, so callers can chain ?: and orEmpty(). A number
 * or boolean comes back as its literal text, for example 42 becomes "42". An object or array under
 * the key makes jsonPrimitive throw.
 */
private fun JsonObject.rawString(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull

/**
 * Reads translations.<lang>.<key> from a ticket. It returns null whenever any level is missing,
 * has the wrong shape or holds blank text, so both ticket helpers can chain ?: to their raw field.
 */
private fun JsonObject.localizedTicketValue(language: String, key: String): String? {
    // A missing translations field, or one that is not an object, yields null through as?, and
    // every later step short-circuits to null.
    val translations = this["translations"] as? JsonObject
    // Lowercasing maps UI codes such as "AR" onto JSON keys such as "ar"; the language is not
    // trimmed, so " AR" finds nothing. The let with as? turns a language entry that is a bare
    // string or an array into null instead of throwing. A ticket whose translations.ru is a plain
    // string therefore shows its raw fields.
    val localized = translations?.get(language.lowercase())?.let { it as? JsonObject }
    // takeIf drops blank values, so a whitespace-only translation counts as missing. Example:
    // {"title":"Door stuck","translations":{"ru":{"title":"  "}}} with "RU" returns null here, and
    // localizedTicketTitle shows "Door stuck". A JSON null leaf also gives null through
    // contentOrNull. An object or array at the leaf makes jsonPrimitive throw.
    return localized?.get(key)?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
}

// Extra RU / AR translations keyed by the English text; later duplicate keys win.
private val csoExtraTranslations: Map<String, Map<String, String>> = mapOf(
    "Use an NFC credential enabled by your company." to mapOf(
        "RU" to "Используйте NFC-ключ, разрешённый вашей компанией.",
        "AR" to "استخدم بيانات NFC المفعّلة من شركتك."
    ),
    "Sign in to your company workspace." to mapOf(
        "RU" to "Войдите в рабочую среду своей компании.",
        "AR" to "سجّل الدخول إلى مساحة عمل شركتك."
    ),
    "CSO Staff" to mapOf(
        "RU" to "CSO Staff",
        "AR" to "موظفو CSO"
    ),
    "Caffeine Staff Operations" to mapOf(
        "RU" to "Операции персонала Caffeine",
        "AR" to "عمليات موظفي Caffeine"
    ),
    "Username" to mapOf(
        "RU" to "Имя пользователя",
        "AR" to "اسم المستخدم"
    ),
    "Password" to mapOf(
        "RU" to "Пароль",
        "AR" to "كلمة المرور"
    ),
    "SIGN IN" to mapOf(
        "RU" to "ВОЙТИ",
        "AR" to "تسجيل الدخول"
    ),
    "CANCEL NFC SCAN" to mapOf(
        "RU" to "ОТМЕНИТЬ СКАНИРОВАНИЕ NFC",
        "AR" to "إلغاء فحص NFC"
    ),
    "NFC LOGIN" to mapOf(
        "RU" to "ВХОД ПО NFC",
        "AR" to "تسجيل الدخول عبر NFC"
    ),
    "attachments selected" to mapOf(
        "RU" to "вложений выбрано",
        "AR" to "مرفقات محددة"
    ),
    "Hold your personal NFC chip near the phone." to mapOf(
        "RU" to "Поднесите личный NFC-чип к телефону.",
        "AR" to "قرّب شريحة NFC الشخصية من الهاتف."
    ),
    "Available only for Tarek, Laila, Hassan and Yusuf." to mapOf(
        "RU" to "Доступно только для Tarek, Laila, Hassan и Yusuf.",
        "AR" to "متاح فقط لـ Tarek وLaila وHassan وYusuf."
    ),
    "CHECK-IN / OUT" to mapOf(
        "RU" to "ВХОД / ВЫХОД",
        "AR" to "الدخول / الخروج"
    ),
    "PEOPLE" to mapOf(
        "RU" to "СОТРУДНИКИ",
        "AR" to "الأشخاص"
    ),
    "LEARNING" to mapOf(
        "RU" to "ОБУЧЕНИЕ",
        "AR" to "التعلم"
    ),
    "COMMUNICATION" to mapOf(
        "RU" to "КОММУНИКАЦИЯ",
        "AR" to "التواصل"
    ),
    "SHIFTS" to mapOf(
        "RU" to "СМЕНЫ",
        "AR" to "المناوبات"
    ),
    "SHIFTS SETUP" to mapOf(
        "RU" to "НАСТРОЙКА СМЕН",
        "AR" to "إعداد المناوبات"
    ),
    "SHIFT" to mapOf(
        "RU" to "СМЕНА",
        "AR" to "المناوبة"
    ),
    "BUSINESS" to mapOf(
        "RU" to "БИЗНЕС",
        "AR" to "الأعمال"
    ),
    "SETTINGS" to mapOf(
        "RU" to "НАСТРОЙКИ",
        "AR" to "الإعدادات"
    ),
    "Present Employees" to mapOf(
        "RU" to "Присутствующие сотрудники",
        "AR" to "الموظفون الحاضرون"
    ),
    "Current Employees" to mapOf(
        "RU" to "Текущие сотрудники",
        "AR" to "الموظفون الحاليون"
    ),
    "QR CODE Check IN/OUT" to mapOf(
        "RU" to "Вход / выход по QR-коду",
        "AR" to "الدخول / الخروج عبر QR"
    ),
    "SAVED ON PHONE — INTERNET REQUIRED" to mapOf(
        "RU" to "СОХРАНЕНО НА ТЕЛЕФОНЕ — НУЖЕН ИНТЕРНЕТ",
        "AR" to "محفوظ على الهاتف — الاتصال بالإنترنت مطلوب"
    ),
    "OFFLINE READY" to mapOf(
        "RU" to "ГОТОВО К РАБОТЕ ОФЛАЙН",
        "AR" to "جاهز للعمل دون اتصال"
    ),
    "Attendance is stored safely on this phone. Connect to the internet now. It is not confirmed on the server or visible in Present Employees until synchronization finishes." to mapOf(
        "RU" to "Посещаемость надёжно сохранена на этом телефоне. Подключите телефон к интернету сейчас. До завершения синхронизации запись не подтверждена сервером и не отображается в разделе «Присутствующие сотрудники».",
        "AR" to "تم حفظ الحضور بأمان على هذا الهاتف. وصّل الهاتف بالإنترنت الآن. لن يتم تأكيده على الخادم ولن يظهر في قسم الموظفين الحاضرين حتى تكتمل المزامنة."
    ),
    "DYNAMIC QR CODE" to mapOf(
        "RU" to "ДИНАМИЧЕСКИЙ QR-КОД",
        "AR" to "رمز QR ديناميكي"
    ),
    "TRICHAT" to mapOf(
        "RU" to "TRICHAT",
        "AR" to "TRICHAT"
    ),
    "OPERATION Chat" to mapOf(
        "RU" to "Чат операций",
        "AR" to "دردشة العمليات"
    ),
    "SHIFT REPORT" to mapOf(
        "RU" to "ОТЧЁТ ПО СМЕНАМ",
        "AR" to "تقرير المناوبات"
    ),
    "Shifts" to mapOf(
        "RU" to "Смены",
        "AR" to "المناوبات"
    ),
    "Shifts Setup" to mapOf(
        "RU" to "Настройка смен",
        "AR" to "إعداد المناوبات"
    ),
    "Enter both username and password, or leave both empty." to mapOf(
        "RU" to "Введите имя пользователя и пароль либо оставьте оба поля пустыми.",
        "AR" to "أدخل اسم المستخدم وكلمة المرور معًا، أو اترك الحقلين فارغين."
    ),
    "ATTENDANCE CORRECTIONS" to mapOf(
        "RU" to "ИСПРАВЛЕНИЯ ПОСЕЩАЕМОСТИ",
        "AR" to "تصحيحات الحضور"
    ),
    "Reports" to mapOf(
        "RU" to "Отчёты",
        "AR" to "التقارير"
    ),
    "Daily Salary Cuts (DSC)" to mapOf(
        "RU" to "Ежедневные удержания (DSC)",
        "AR" to "الخصومات اليومية (DSC)"
    ),
    "Fixed DSC rules" to mapOf(
        "RU" to "Фиксированные правила DSC",
        "AR" to "قواعد DSC الثابتة"
    ),
    "15 minutes late = 0.5 DSC" to mapOf(
        "RU" to "Опоздание на 15 минут = 0,5 DSC",
        "AR" to "تأخر 15 دقيقة = 0.5 DSC"
    ),
    "30 minutes late = 1 DSC" to mapOf(
        "RU" to "Опоздание на 30 минут = 1 DSC",
        "AR" to "تأخر 30 دقيقة = 1 DSC"
    ),
    "60 minutes late = 3 DSC" to mapOf(
        "RU" to "Опоздание на 60 минут = 3 DSC",
        "AR" to "تأخر 60 دقيقة = 3 DSC"
    ),
    "Absence over 120 minutes = immediate termination" to mapOf(
        "RU" to "Отсутствие более 120 минут = немедленное увольнение",
        "AR" to "الغياب أكثر من 120 دقيقة = إنهاء فوري"
    ),
    "The manager confirms the HR action; attendance history is never deleted automatically." to mapOf(
        "RU" to "Менеджер подтверждает действие в HR; история посещаемости не удаляется автоматически.",
        "AR" to "يؤكد المدير الإجراء في HR؛ لا يتم حذف سجل الحضور تلقائياً."
    ),
    "Monthly DSC" to mapOf(
        "RU" to "DSC за месяц",
        "AR" to "إجمالي DSC الشهري"
    ),
    "Absence days" to mapOf(
        "RU" to "Дни отсутствия",
        "AR" to "أيام الغياب"
    ),
    "Termination alerts" to mapOf(
        "RU" to "Сигналы увольнения",
        "AR" to "تنبيهات الإنهاء"
    ),
    "Daily DSC" to mapOf(
        "RU" to "DSC по дням",
        "AR" to "DSC اليومي"
    ),
    "IMMEDIATE TERMINATION" to mapOf(
        "RU" to "НЕМЕДЛЕННОЕ УВОЛЬНЕНИЕ",
        "AR" to "إنهاء فوري"
    ),
    "PENDING" to mapOf(
        "RU" to "ОЖИДАЕТ",
        "AR" to "قيد الانتظار"
    ),
    "NEEDS_REVIEW" to mapOf(
        "RU" to "НУЖНА ПРОВЕРКА",
        "AR" to "يحتاج مراجعة"
    ),
    "CALCULATED" to mapOf(
        "RU" to "РАССЧИТАНО",
        "AR" to "محسوب"
    ),
    "MANUAL" to mapOf(
        "RU" to "ВРУЧНУЮ",
        "AR" to "يدوي"
    ),
    "Payroll Report" to mapOf(
        "RU" to "Расчётный отчёт",
        "AR" to "تقرير الرواتب"
    ),
    "One verified server snapshot for salary base and daily salary cuts." to mapOf(
        "RU" to "Единый проверенный снимок сервера для расчёта зарплаты и ежедневных удержаний.",
        "AR" to "نسخة خادم واحدة موثقة لأساس الراتب والخصومات اليومية."
    ),
    "GENERATE" to mapOf(
        "RU" to "СФОРМИРОВАТЬ",
        "AR" to "إنشاء"
    ),
    "GENERATING…" to mapOf(
        "RU" to "ФОРМИРОВАНИЕ…",
        "AR" to "جارٍ الإنشاء…"
    ),
    "Previous month" to mapOf(
        "RU" to "Предыдущий месяц",
        "AR" to "الشهر السابق"
    ),
    "Next month" to mapOf(
        "RU" to "Следующий месяц",
        "AR" to "الشهر التالي"
    ),
    "Press GENERATE to reload HR, roster, effective attendance, corrections and DSC overrides from the server." to mapOf(
        "RU" to "Нажмите СФОРМИРОВАТЬ, чтобы заново загрузить с сервера HR, график, фактическую посещаемость, исправления и переопределения DSC.",
        "AR" to "اضغط إنشاء لإعادة تحميل الموظفين والجدول والحضور الفعلي والتصحيحات وتعديلات DSC من الخادم."
    ),
    "Generated" to mapOf(
        "RU" to "Сформирован",
        "AR" to "تم الإنشاء"
    ),
    "EXPORT THIS GENERATION" to mapOf(
        "RU" to "ЭКСПОРТ ЭТОЙ ВЕРСИИ",
        "AR" to "تصدير هذا الإصدار"
    ),
    "PDF, Excel and CSV use the same generation ID and never recalculate on the phone." to mapOf(
        "RU" to "PDF, Excel и CSV используют один ID версии и не пересчитываются на телефоне.",
        "AR" to "تستخدم ملفات PDF وExcel وCSV معرّف الإصدار نفسه ولا تعيد الحساب على الهاتف."
    ),
    "1. WORK REPORT — SALARY BASE" to mapOf(
        "RU" to "1. РАБОЧИЙ ОТЧЁТ — ОСНОВА ЗАРПЛАТЫ",
        "AR" to "1. تقرير العمل — أساس الراتب"
    ),
    "Planned and real work, lateness, attendance statuses and the server-calculated monthly DSC total." to mapOf(
        "RU" to "План, фактическая работа, опоздания, статусы посещаемости и рассчитанная сервером месячная сумма DSC.",
        "AR" to "العمل المخطط والفعلي والتأخير وحالات الحضور وإجمالي DSC الشهري المحسوب على الخادم."
    ),
    "2. SALARY CUTS REPORT" to mapOf(
        "RU" to "2. ОТЧЁТ ОБ УДЕРЖАНИЯХ",
        "AR" to "2. تقرير خصومات الراتب"
    ),
    "Each employee and calendar day. Blank = unresolved; 0 = reviewed with no cut." to mapOf(
        "RU" to "Каждый сотрудник и календарный день. Пусто = не решено; 0 = проверено без удержания.",
        "AR" to "كل موظف وكل يوم تقويمي. فارغ = غير محسوم؛ 0 = تمت المراجعة بلا خصم."
    ),
    "Name" to mapOf(
        "RU" to "Имя",
        "AR" to "الاسم"
    ),
    "Planned" to mapOf(
        "RU" to "План",
        "AR" to "المخطط"
    ),
    "Real" to mapOf(
        "RU" to "Факт",
        "AR" to "الفعلي"
    ),
    "Off" to mapOf(
        "RU" to "Выходные",
        "AR" to "إجازة"
    ),
    "Sick" to mapOf(
        "RU" to "Больничные",
        "AR" to "مرضي"
    ),
    "Salary Cuts Total" to mapOf(
        "RU" to "Всего удержаний",
        "AR" to "إجمالي الخصومات"
    ),
    "DSC = multiple of one daily salary. 0.5 = half day, 1 = one day, 3 = three days. Blank is not zero." to mapOf(
        "RU" to "DSC = кратность дневной зарплаты. 0,5 = полдня, 1 = один день, 3 = три дня. Пусто — не ноль.",
        "AR" to "DSC هو مضاعف أجر يوم واحد. 0.5 = نصف يوم، 1 = يوم، 3 = ثلاثة أيام. الفراغ ليس صفراً."
    ),
    "VALIDATION" to mapOf(
        "RU" to "ПРОВЕРКА",
        "AR" to "التحقق"
    ),
    "Blocking errors" to mapOf(
        "RU" to "Блокирующие ошибки",
        "AR" to "أخطاء مانعة"
    ),
    "Warnings" to mapOf(
        "RU" to "Предупреждения",
        "AR" to "تحذيرات"
    ),
    "No unresolved payroll issues." to mapOf(
        "RU" to "Нет нерешённых проблем расчёта.",
        "AR" to "لا توجد مشاكل رواتب غير محسومة."
    ),
    "Daily salary cut" to mapOf(
        "RU" to "Дневное удержание",
        "AR" to "خصم الراتب اليومي"
    ),
    "Status" to mapOf(
        "RU" to "Статус",
        "AR" to "الحالة"
    ),
    "Calculated DSC" to mapOf(
        "RU" to "Рассчитанный DSC",
        "AR" to "DSC المحسوب"
    ),
    "Blank — unresolved" to mapOf(
        "RU" to "Пусто — не решено",
        "AR" to "فارغ — غير محسوم"
    ),
    "Required arrival" to mapOf(
        "RU" to "Обязательное прибытие",
        "AR" to "وقت الحضور المطلوب"
    ),
    "Effective check-in" to mapOf(
        "RU" to "Фактический вход",
        "AR" to "تسجيل الدخول الفعلي"
    ),
    "Source" to mapOf(
        "RU" to "Источник",
        "AR" to "المصدر"
    ),
    "FINAL" to mapOf(
        "RU" to "ГОТОВ",
        "AR" to "نهائي"
    ),
    "NEEDS_REVIEW" to mapOf(
        "RU" to "ТРЕБУЕТ ПРОВЕРКИ",
        "AR" to "يحتاج مراجعة"
    ),
    "VALID" to mapOf(
        "RU" to "ПРОВЕРЕНО",
        "AR" to "صالح"
    ),
    "CALCULATED" to mapOf(
        "RU" to "РАССЧИТАНО",
        "AR" to "محسوب"
    ),
    "MANUAL" to mapOf(
        "RU" to "ВРУЧНУЮ",
        "AR" to "يدوي"
    ),
    "Finance" to mapOf(
        "RU" to "Финансы",
        "AR" to "المالية"
    ),
    "Marketing" to mapOf(
        "RU" to "Маркетинг",
        "AR" to "التسويق"
    ),
    "Organization" to mapOf(
        "RU" to "Организация",
        "AR" to "المنظمة"
    ),
    "Security" to mapOf(
        "RU" to "Безопасность",
        "AR" to "الأمان"
    ),
    "Passwords" to mapOf(
        "RU" to "Пароли",
        "AR" to "كلمات المرور"
    ),
    "Help" to mapOf(
        "RU" to "Помощь",
        "AR" to "المساعدة"
    ),
    "Access Control" to mapOf(
        "RU" to "Контроль доступа",
        "AR" to "التحكم في الوصول"
    ),
    "Live Cloudflare data" to mapOf(
        "RU" to "Актуальные данные Cloudflare",
        "AR" to "بيانات Cloudflare المباشرة"
    ),
    "No server data available." to mapOf(
        "RU" to "Данные сервера недоступны.",
        "AR" to "لا تتوفر بيانات الخادم."
    ),
    "No records." to mapOf(
        "RU" to "Записей нет.",
        "AR" to "لا توجد سجلات."
    ),
    "Record" to mapOf(
        "RU" to "Запись",
        "AR" to "سجل"
    ),
    "Hide" to mapOf(
        "RU" to "Скрыть",
        "AR" to "إخفاء"
    ),
    "Manager response" to mapOf(
        "RU" to "Ответ менеджера",
        "AR" to "رد المدير"
    ),
    "HOLD PHONE NEAR APPROVED TAG" to mapOf(
        "RU" to "ПОДНЕСИТЕ ТЕЛЕФОН К РАЗРЕШЁННОМУ ТЕГУ",
        "AR" to "قرّب الهاتف من الوسم المعتمد"
    ),
    "NFC READ" to mapOf(
        "RU" to "NFC СЧИТАН",
        "AR" to "تمت قراءة NFC"
    ),
    "BREAK READY" to mapOf(
        "RU" to "ПЕРЕРЫВ ГОТОВ",
        "AR" to "الاستراحة جاهزة"
    ),
    "CHECK-OUT READY" to mapOf(
        "RU" to "ВЫХОД ГОТОВ",
        "AR" to "الخروج جاهز"
    ),
    "CONFIRM" to mapOf(
        "RU" to "ПОДТВЕРДИТЬ",
        "AR" to "تأكيد"
    ),
    "CANCEL NEW EVALUATION" to mapOf(
        "RU" to "ОТМЕНИТЬ НОВУЮ ОЦЕНКУ",
        "AR" to "إلغاء التقييم الجديد"
    ),
    "+ START PERSONAL EVALUATION" to mapOf(
        "RU" to "+ НАЧАТЬ ЛИЧНУЮ ОЦЕНКУ",
        "AR" to "+ بدء التقييم الشخصي"
    ),
    "ADDING…" to mapOf(
        "RU" to "ДОБАВЛЕНИЕ…",
        "AR" to "جارٍ الإضافة…"
    ),
    "+ ADD FEEDBACK SESSION" to mapOf(
        "RU" to "+ ДОБАВИТЬ СЕССИЮ ОБРАТНОЙ СВЯЗИ",
        "AR" to "+ إضافة جلسة ملاحظات"
    ),
    "1:1 Feedback Session" to mapOf(
        "RU" to "Сессия обратной связи 1:1",
        "AR" to "جلسة ملاحظات 1:1"
    ),
    "No applicable items" to mapOf(
        "RU" to "Нет применимых пунктов",
        "AR" to "لا توجد عناصر قابلة للتطبيق"
    ),
    "BLOCKED" to mapOf(
        "RU" to "ЗАБЛОКИРОВАН",
        "AR" to "محظور"
    ),
    "ACTIVE" to mapOf(
        "RU" to "АКТИВЕН",
        "AR" to "نشط"
    ),
    "READY" to mapOf(
        "RU" to "ГОТОВ",
        "AR" to "جاهز"
    ),
    "NOT SET" to mapOf(
        "RU" to "НЕ НАСТРОЕН",
        "AR" to "غير مُعد"
    ),
    "CREATE LOGIN" to mapOf(
        "RU" to "СОЗДАТЬ ВХОД",
        "AR" to "إنشاء تسجيل دخول"
    ),
    "CHANGE LOGIN" to mapOf(
        "RU" to "ИЗМЕНИТЬ ВХОД",
        "AR" to "تغيير تسجيل الدخول"
    ),
    "EDITING" to mapOf(
        "RU" to "РЕДАКТИРОВАНИЕ",
        "AR" to "قيد التعديل"
    ),
    "SAVING…" to mapOf(
        "RU" to "СОХРАНЕНИЕ…",
        "AR" to "جارٍ الحفظ…"
    ),
    "SAVING" to mapOf(
        "RU" to "СОХРАНЕНИЕ",
        "AR" to "جارٍ الحفظ"
    ),
    "Saving shift plan…" to mapOf(
        "RU" to "Сохранение плана смен…",
        "AR" to "جارٍ حفظ خطة المناوبات…"
    ),
    "Unsaved changes — press SAVE once when the board is ready." to mapOf(
        "RU" to "Есть несохранённые изменения — нажмите «СОХРАНИТЬ» один раз после завершения.",
        "AR" to "توجد تغييرات غير محفوظة — اضغط «حفظ» مرة واحدة بعد الانتهاء."
    ),
    "Tap to add" to mapOf(
        "RU" to "Нажмите, чтобы добавить",
        "AR" to "اضغط للإضافة"
    ),
    "No file selected" to mapOf(
        "RU" to "Файл не выбран",
        "AR" to "لم يتم اختيار ملف"
    ),
    "CHOOSE FILE" to mapOf(
        "RU" to "ВЫБРАТЬ ФАЙЛ",
        "AR" to "اختيار ملف"
    ),
    "REPLACE" to mapOf(
        "RU" to "ЗАМЕНИТЬ",
        "AR" to "استبدال"
    ),
    "BACK" to mapOf(
        "RU" to "НАЗАД",
        "AR" to "رجوع"
    ),
    "Security event" to mapOf(
        "RU" to "Событие безопасности",
        "AR" to "حدث أمني"
    ),
    "BLOCK" to mapOf(
        "RU" to "ЗАБЛОКИРОВАТЬ",
        "AR" to "حظر"
    ),
    "UNBLOCK" to mapOf(
        "RU" to "РАЗБЛОКИРОВАТЬ",
        "AR" to "إلغاء الحظر"
    ),
    "BLOCK PERSON" to mapOf(
        "RU" to "ЗАБЛОКИРОВАТЬ СОТРУДНИКА",
        "AR" to "حظر الموظف"
    ),
    "UNBLOCK PERSON" to mapOf(
        "RU" to "РАЗБЛОКИРОВАТЬ СОТРУДНИКА",
        "AR" to "إلغاء حظر الموظف"
    ),
    "PAUSE VOICE ATTACHMENT" to mapOf(
        "RU" to "ПРИОСТАНОВИТЬ ГОЛОСОВОЕ ВЛОЖЕНИЕ",
        "AR" to "إيقاف المرفق الصوتي"
    ),
    "PLAY VOICE ATTACHMENT" to mapOf(
        "RU" to "ВОСПРОИЗВЕСТИ ГОЛОСОВОЕ ВЛОЖЕНИЕ",
        "AR" to "تشغيل المرفق الصوتي"
    ),
    "ADD / EDIT BREAK CHECK-IN" to mapOf(
        "RU" to "ДОБАВИТЬ / ИЗМЕНИТЬ ВХОД",
        "AR" to "إضافة / تعديل دخول الاستراحة"
    ),
    "ADD / EDIT BREAK START" to mapOf(
        "RU" to "ДОБАВИТЬ / ИЗМЕНИТЬ НАЧАЛО ПЕРЕРЫВА",
        "AR" to "إضافة / تعديل بداية الاستراحة"
    ),
    "ADD / EDIT BREAK END" to mapOf(
        "RU" to "ДОБАВИТЬ / ИЗМЕНИТЬ КОНЕЦ ПЕРЕРЫВА",
        "AR" to "إضافة / تعديل نهاية الاستراحة"
    ),
    "ADD / EDIT BREAK CHECK-OUT" to mapOf(
        "RU" to "ДОБАВИТЬ / ИЗМЕНИТЬ ВЫХОД",
        "AR" to "إضافة / تعديل خروج الاستراحة"
    ),
    "Employee confirmed" to mapOf(
        "RU" to "Сотрудник подтвердил",
        "AR" to "أكد الموظف"
    ),
    "Manager witnessed" to mapOf(
        "RU" to "Менеджер присутствовал",
        "AR" to "شهد المدير"
    ),
    "Technical issue" to mapOf(
        "RU" to "Техническая проблема",
        "AR" to "مشكلة تقنية"
    ),
    "SAVING..." to mapOf(
        "RU" to "СОХРАНЕНИЕ...",
        "AR" to "جارٍ الحفظ..."
    ),
    "Add or edit CHECK-IN, BREAK START, BREAK END and CHECK-OUT after manager confirmation." to mapOf(
        "RU" to "Добавьте или измените вход, начало и конец перерыва и выход после подтверждения менеджера.",
        "AR" to "أضف أو عدّل الدخول وبداية ونهاية الاستراحة والخروج بعد تأكيد المدير."
    ),
    "No attendance records need correction." to mapOf(
        "RU" to "Нет записей посещаемости, требующих исправления.",
        "AR" to "لا توجد سجلات حضور تحتاج إلى تصحيح."
    ),
    "No note saved." to mapOf(
        "RU" to "Заметка не сохранена.",
        "AR" to "لم يتم حفظ ملاحظة."
    ),
    "people" to mapOf(
        "RU" to "сотрудников",
        "AR" to "أشخاص"
    ),
    "STATIC MONTHLY QUALITY SCORE" to mapOf(
        "RU" to "СТАТИЧЕСКАЯ МЕСЯЧНАЯ ОЦЕНКА КАЧЕСТВА",
        "AR" to "تقييم الجودة الشهري الثابت"
    ),
    "YES" to mapOf(
        "RU" to "ДА",
        "AR" to "نعم"
    ),
    "YES =" to mapOf(
        "RU" to "ДА =",
        "AR" to "نعم ="
    ),
    "Phone" to mapOf(
        "RU" to "Телефон",
        "AR" to "الهاتف"
    ),
    "Date of Birth" to mapOf(
        "RU" to "Дата рождения",
        "AR" to "تاريخ الميلاد"
    ),
    "Not configured" to mapOf(
        "RU" to "Не настроено",
        "AR" to "غير مُعد"
    ),
    "ADD NEW EMPLOYEE" to mapOf(
        "RU" to "ДОБАВИТЬ СОТРУДНИКА",
        "AR" to "إضافة موظف جديد"
    ),
    "CHOOSE FILE" to mapOf(
        "RU" to "ВЫБРАТЬ ФАЙЛ",
        "AR" to "اختيار ملف"
    ),
    "REVIVE" to mapOf(
        "RU" to "ВОССТАНОВИТЬ",
        "AR" to "استعادة"
    ),
    "Reply" to mapOf(
        "RU" to "Ответить",
        "AR" to "رد"
    ),
    "REPLY" to mapOf(
        "RU" to "ОТВЕТИТЬ",
        "AR" to "رد"
    ),
    "RETURN READY" to mapOf(
        "RU" to "ВЕРНУТЬ В ГОТОВЫЕ",
        "AR" to "إرجاع إلى الجاهز"
    ),
    "CHECK-IN / CHECK-OUT" to mapOf(
        "RU" to "ВХОД / ВЫХОД",
        "AR" to "الدخول / الخروج"
    ),
    "Loading secure QR code…" to mapOf(
        "RU" to "Загрузка защищённого QR-кода…",
        "AR" to "جارٍ تحميل رمز QR الآمن…"
    ),
    "Refreshes automatically" to mapOf(
        "RU" to "Обновляется автоматически",
        "AR" to "يتم التحديث تلقائيًا"
    ),
    "DAY" to mapOf(
        "RU" to "ДЕНЬ",
        "AR" to "اليوم"
    ),
    "POSITION" to mapOf(
        "RU" to "ДОЛЖНОСТЬ",
        "AR" to "الوظيفة"
    ),
    "STATUS" to mapOf(
        "RU" to "СТАТУС",
        "AR" to "الحالة"
    ),
    "PRESENT" to mapOf(
        "RU" to "ПРИСУТСТВУЕТ",
        "AR" to "حاضر"
    ),
    "LATE" to mapOf(
        "RU" to "ОПОЗДАЛ",
        "AR" to "متأخر"
    ),
    "VERY LATE" to mapOf(
        "RU" to "СИЛЬНО ОПОЗДАЛ",
        "AR" to "متأخر جدًا"
    ),
    "Very late" to mapOf(
        "RU" to "Сильное опоздание",
        "AR" to "متأخر جدًا"
    ),
    "Late" to mapOf(
        "RU" to "Опоздание",
        "AR" to "متأخر"
    ),
    "Absent" to mapOf(
        "RU" to "Отсутствие",
        "AR" to "غائب"
    ),
    "Attendance result" to mapOf(
        "RU" to "Итог посещаемости",
        "AR" to "نتيجة الحضور"
    ),
    "ABSENT" to mapOf(
        "RU" to "ОТСУТСТВУЕТ",
        "AR" to "غائب"
    ),
    "WORK TIME" to mapOf(
        "RU" to "РАБОЧЕЕ ВРЕМЯ",
        "AR" to "وقت العمل"
    ),
    "BREAK TIME" to mapOf(
        "RU" to "ВРЕМЯ ПЕРЕРЫВА",
        "AR" to "وقت الاستراحة"
    ),
    "Attendance" to mapOf(
        "RU" to "Посещаемость",
        "AR" to "الحضور"
    ),
    "Planned shifts compared with real NFC / QR attendance" to mapOf(
        "RU" to "Плановые смены и фактическое посещение по NFC / QR",
        "AR" to "مقارنة المناوبات المخططة بالحضور الفعلي عبر NFC / QR"
    ),
    "Tap to review recorded arrival, break and departure." to mapOf(
        "RU" to "Нажмите, чтобы проверить приход, перерыв и уход.",
        "AR" to "اضغط لمراجعة وقت الحضور والاستراحة والانصراف."
    ),
    "REVIEW ›" to mapOf(
        "RU" to "ПРОВЕРИТЬ ›",
        "AR" to "مراجعة ›"
    ),
    "Attendance correction" to mapOf(
        "RU" to "Исправление посещаемости",
        "AR" to "تصحيح الحضور"
    ),
    "CHECK-IN (HH:mm)" to mapOf(
        "RU" to "ВХОД (ЧЧ:мм)",
        "AR" to "الدخول (HH:mm)"
    ),
    "BREAK START (HH:mm)" to mapOf(
        "RU" to "НАЧАЛО ПЕРЕРЫВА (ЧЧ:мм)",
        "AR" to "بداية الاستراحة (HH:mm)"
    ),
    "BREAK END (HH:mm)" to mapOf(
        "RU" to "КОНЕЦ ПЕРЕРЫВА (ЧЧ:мм)",
        "AR" to "نهاية الاستراحة (HH:mm)"
    ),
    "Actual CHECK-OUT (HH:mm)" to mapOf(
        "RU" to "ФАКТИЧЕСКИЙ ВЫХОД (ЧЧ:мм)",
        "AR" to "الخروج الفعلي (HH:mm)"
    ),
    "AUTHORITY OF TRUTH" to mapOf(
        "RU" to "ПОДТВЕРЖДАЮЩАЯ СТОРОНА",
        "AR" to "الجهة المؤكدة"
    ),
    "Reason" to mapOf(
        "RU" to "Причина",
        "AR" to "السبب"
    ),
    "Done" to mapOf(
        "RU" to "Готово",
        "AR" to "تم"
    ),
    "OPERATION EVALUATION" to mapOf(
        "RU" to "ОЦЕНКА ОПЕРАЦИЙ",
        "AR" to "تقييم العمليات"
    ),
    "Private monthly CEO evaluation for Laila and Hassan." to mapOf(
        "RU" to "Закрытая ежемесячная оценка CEO для Laila и Hassan.",
        "AR" to "تقييم شهري خاص من الرئيس التنفيذي لـ Laila وHassan."
    ),
    "Laila and Hassan must exist in HR before they can be evaluated." to mapOf(
        "RU" to "Laila и Hassan должны быть в HR до начала оценки.",
        "AR" to "يجب أن يكون Laila وHassan موجودين في HR قبل تقييمهما."
    ),
    "Evaluation history" to mapOf(
        "RU" to "История оценок",
        "AR" to "سجل التقييمات"
    ),
    "One complete saved evaluation per manager and month." to mapOf(
        "RU" to "Одна полностью сохранённая оценка для каждого менеджера за месяц.",
        "AR" to "تقييم محفوظ ومكتمل واحد لكل مدير في كل شهر."
    ),
    "+ ADD NEW EVALUATION" to mapOf(
        "RU" to "+ ДОБАВИТЬ НОВУЮ ОЦЕНКУ",
        "AR" to "+ إضافة تقييم جديد"
    ),
    "CEO assessment" to mapOf(
        "RU" to "Оценка CEO",
        "AR" to "تقييم الرئيس التنفيذي"
    ),
    "Cancel" to mapOf(
        "RU" to "Отмена",
        "AR" to "إلغاء"
    ),
    "SAVE EVALUATION" to mapOf(
        "RU" to "СОХРАНИТЬ ОЦЕНКУ",
        "AR" to "حفظ التقييم"
    ),
    "REVIEW HISTORY" to mapOf(
        "RU" to "ИСТОРИЯ ПРОВЕРОК",
        "AR" to "مراجعة السجل"
    ),
    "NEW PERSONAL EVALUATION" to mapOf(
        "RU" to "НОВАЯ ЛИЧНАЯ ОЦЕНКА",
        "AR" to "تقييم شخصي جديد"
    ),
    "INTERVIEW DATE" to mapOf(
        "RU" to "ДАТА БЕСЕДЫ",
        "AR" to "تاريخ المقابلة"
    ),
    "Select the day the conversation took place." to mapOf(
        "RU" to "Выберите день, когда состоялась беседа.",
        "AR" to "اختر اليوم الذي جرت فيه المحادثة."
    ),
    "RESPONSIBLE MANAGER" to mapOf(
        "RU" to "ОТВЕТСТВЕННЫЙ МЕНЕДЖЕР",
        "AR" to "المدير المسؤول"
    ),
    "The three note fields stay empty until a manager is selected and the form is started." to mapOf(
        "RU" to "Три поля заметок остаются пустыми, пока менеджер не выбран и форма не начата.",
        "AR" to "تبقى حقول الملاحظات الثلاثة فارغة حتى يتم اختيار المدير وبدء النموذج."
    ),
    "START EMPTY FORM" to mapOf(
        "RU" to "НАЧАТЬ ПУСТУЮ ФОРМУ",
        "AR" to "بدء نموذج فارغ"
    ),
    "EVALUATION AUDIT" to mapOf(
        "RU" to "ЖУРНАЛ ОЦЕНОК",
        "AR" to "سجل التقييمات"
    ),
    "Manager note" to mapOf(
        "RU" to "Заметка менеджера",
        "AR" to "ملاحظة المدير"
    ),
    "Observed behavior · Specific example · Impact · Expected next step" to mapOf(
        "RU" to "Наблюдаемое поведение · Конкретный пример · Влияние · Следующий шаг",
        "AR" to "السلوك الملاحظ · مثال محدد · التأثير · الخطوة التالية المتوقعة"
    ),
    "COPY" to mapOf(
        "RU" to "КОПИРОВАТЬ",
        "AR" to "نسخ"
    ),
    "SAVED" to mapOf(
        "RU" to "СОХРАНЕНО",
        "AR" to "تم الحفظ"
    ),
    "DATE · YYYY-MM-DD" to mapOf(
        "RU" to "ДАТА · ГГГГ-ММ-ДД",
        "AR" to "التاريخ · YYYY-MM-DD"
    ),
    "No feedback sessions yet." to mapOf(
        "RU" to "Сессий обратной связи пока нет.",
        "AR" to "لا توجد جلسات ملاحظات بعد."
    ),
    "Transcript" to mapOf(
        "RU" to "Расшифровка",
        "AR" to "النص"
    ),
    "Evaluation note" to mapOf(
        "RU" to "Заметка оценки",
        "AR" to "ملاحظة التقييم"
    ),
    "EGP" to mapOf(
        "RU" to "EGP",
        "AR" to "جنيه"
    ),
    "CSO SIGN-IN" to mapOf(
        "RU" to "ВХОД CSO",
        "AR" to "تسجيل دخول CSO"
    ),
    "Passwords are never displayed. Enter a new password only when you want to create or change this account." to mapOf(
        "RU" to "Пароли никогда не отображаются. Введите новый пароль только для создания или изменения этой учётной записи.",
        "AR" to "لا يتم عرض كلمات المرور. أدخل كلمة مرور جديدة فقط عند إنشاء هذا الحساب أو تغييره."
    ),
    "VIEW" to mapOf(
        "RU" to "ПРОСМОТР",
        "AR" to "عرض"
    ),
    "UPLOAD" to mapOf(
        "RU" to "ЗАГРУЗИТЬ",
        "AR" to "رفع"
    ),
    "New password" to mapOf(
        "RU" to "Новый пароль",
        "AR" to "كلمة مرور جديدة"
    ),
    "The employee will leave active company lists and access will be blocked. The server record remains available." to mapOf(
        "RU" to "Сотрудник исчезнет из активных списков компании, а доступ будет заблокирован. Запись на сервере сохранится.",
        "AR" to "سيغادر الموظف قوائم الشركة النشطة وسيتم حظر الوصول. سيبقى السجل على الخادم."
    ),
    "NO" to mapOf(
        "RU" to "НЕТ",
        "AR" to "لا"
    ),
    "YES" to mapOf(
        "RU" to "ДА",
        "AR" to "نعم"
    ),
    "This permanently removes the employee record. Only CEO Tarek may continue." to mapOf(
        "RU" to "Это навсегда удалит запись сотрудника. Продолжить может только CEO Tarek.",
        "AR" to "سيؤدي هذا إلى حذف سجل الموظف نهائيًا. يمكن للرئيس التنفيذي Tarek فقط المتابعة."
    ),
    "CEO PASSWORD" to mapOf(
        "RU" to "ПАРОЛЬ CEO",
        "AR" to "كلمة مرور الرئيس التنفيذي"
    ),
    "ADD NEW EMPLOYEE" to mapOf(
        "RU" to "ДОБАВИТЬ СОТРУДНИКА",
        "AR" to "إضافة موظف جديد"
    ),
    "Secure HR onboarding" to mapOf(
        "RU" to "Безопасное оформление в HR",
        "AR" to "إدخال آمن إلى HR"
    ),
    "PERSON + PHOTO" to mapOf(
        "RU" to "СОТРУДНИК + ФОТО",
        "AR" to "الموظف + الصورة"
    ),
    "START" to mapOf(
        "RU" to "НАЧАТЬ",
        "AR" to "بدء"
    ),
    "Employee ID" to mapOf(
        "RU" to "ID сотрудника",
        "AR" to "معرّف الموظف"
    ),
    "Full name" to mapOf(
        "RU" to "Полное имя",
        "AR" to "الاسم الكامل"
    ),
    "Date of Birth (DD/MM/YYYY)" to mapOf(
        "RU" to "Дата рождения (ДД/ММ/ГГГГ)",
        "AR" to "تاريخ الميلاد (DD/MM/YYYY)"
    ),
    "Phone including country code" to mapOf(
        "RU" to "Телефон с кодом страны",
        "AR" to "الهاتف مع رمز الدولة"
    ),
    "Email" to mapOf(
        "RU" to "Электронная почта",
        "AR" to "البريد الإلكتروني"
    ),
    "Temporary password" to mapOf(
        "RU" to "Временный пароль",
        "AR" to "كلمة المرور المؤقتة"
    ),
    "Login is optional. Use any username and password that suits the employee." to mapOf(
        "RU" to "Вход необязателен. Используйте подходящие сотруднику имя пользователя и пароль.",
        "AR" to "تسجيل الدخول اختياري. استخدم اسم مستخدم وكلمة مرور مناسبين للموظف."
    ),
    "Qualified" to mapOf(
        "RU" to "Квалифицирован",
        "AR" to "مؤهل"
    ),
    "Finished Army Service" to mapOf(
        "RU" to "Военная служба завершена",
        "AR" to "أتم الخدمة العسكرية"
    ),
    "Add one or more certificates. You may also skip this step." to mapOf(
        "RU" to "Добавьте один или несколько сертификатов. Этот шаг можно пропустить.",
        "AR" to "أضف شهادة واحدة أو أكثر. يمكنك أيضًا تخطي هذه الخطوة."
    ),
    "+ ADD CERTIFICATE" to mapOf(
        "RU" to "+ ДОБАВИТЬ СЕРТИФИКАТ",
        "AR" to "+ إضافة شهادة"
    ),
    "New role" to mapOf(
        "RU" to "Новая должность",
        "AR" to "دور جديد"
    ),
    "NEW ROLE" to mapOf(
        "RU" to "НОВАЯ ДОЛЖНОСТЬ",
        "AR" to "دور جديد"
    ),
    "Reports to" to mapOf(
        "RU" to "Подчиняется",
        "AR" to "يتبع لـ"
    ),
    "PLACE UNDER COMPANY / CEO" to mapOf(
        "RU" to "РАЗМЕСТИТЬ ПОД КОМПАНИЕЙ / CEO",
        "AR" to "وضع تحت الشركة / الرئيس التنفيذي"
    ),
    "Job description" to mapOf(
        "RU" to "Описание должности",
        "AR" to "الوصف الوظيفي"
    ),
    "Salary in EGP" to mapOf(
        "RU" to "Зарплата в EGP",
        "AR" to "الراتب بالجنيه"
    ),
    "Monthly leadership bonus" to mapOf(
        "RU" to "Ежемесячный бонус за руководство",
        "AR" to "مكافأة القيادة الشهرية"
    ),
    "SAVE writes the employee record to CSO and transfers selected files over HTTPS to the private HR R2 bucket." to mapOf(
        "RU" to "СОХРАНИТЬ записывает сотрудника в CSO и передаёт выбранные файлы по HTTPS в закрытое HR-хранилище R2.",
        "AR" to "يحفظ زر الحفظ سجل الموظف في CSO وينقل الملفات المحددة عبر HTTPS إلى مخزن HR الخاص في R2."
    ),
    "SKIP" to mapOf(
        "RU" to "ПРОПУСТИТЬ",
        "AR" to "تخطي"
    ),
    "NEXT" to mapOf(
        "RU" to "ДАЛЕЕ",
        "AR" to "التالي"
    ),
    "Allowed: JPG, JPEG, PNG or PDF. Maximum 12 MB." to mapOf(
        "RU" to "Разрешены: JPG, JPEG, PNG или PDF. Максимум 12 МБ.",
        "AR" to "المسموح: JPG وJPEG وPNG أو PDF. الحد الأقصى 12 ميجابايت."
    ),
    "Command" to mapOf(
        "RU" to "Командование",
        "AR" to "القيادة"
    ),
    "Command ticket cards are hidden in this app." to mapOf(
        "RU" to "Карточки тикетов скрыты в этом приложении.",
        "AR" to "بطاقات التذاكر مخفية في هذا التطبيق."
    ),
    "No tickets in Command." to mapOf(
        "RU" to "В Command нет тикетов.",
        "AR" to "لا توجد تذاكر في Command."
    ),
    "Tickets remain available in Operations." to mapOf(
        "RU" to "Тикеты доступны в разделе Operations.",
        "AR" to "التذاكر متاحة في قسم Operations."
    ),
    "Ticket triage, sort them before Operations." to mapOf(
        "RU" to "Сортировка тикетов перед операциями.",
        "AR" to "فرز التذاكر وترتيبها قبل العمليات."
    ),
    "START TRIAGE" to mapOf(
        "RU" to "НАЧАТЬ СОРТИРОВКУ",
        "AR" to "بدء الفرز"
    ),
    "COMMAND TRIAGE" to mapOf(
        "RU" to "СОРТИРОВКА КОМАНДОВАНИЯ",
        "AR" to "فرز القيادة"
    ),
    "TRIAGE COMPLETE" to mapOf(
        "RU" to "СОРТИРОВКА ЗАВЕРШЕНА",
        "AR" to "اكتمل الفرز"
    ),
    "TOP PRIORITY · DO NOW" to mapOf(
        "RU" to "ВЫСШИЙ ПРИОРИТЕТ · СДЕЛАТЬ СЕЙЧАС",
        "AR" to "أولوية قصوى · نفّذ الآن"
    ),
    "COMPANY VALUES" to mapOf(
        "RU" to "ЦЕННОСТИ КОМПАНИИ",
        "AR" to "قيم الشركة"
    ),
    "Mission" to mapOf(
        "RU" to "Миссия",
        "AR" to "المهمة"
    ),
    "Vision" to mapOf(
        "RU" to "Видение",
        "AR" to "الرؤية"
    ),
    "Principles, one per line" to mapOf(
        "RU" to "Принципы, по одному в строке",
        "AR" to "المبادئ، مبدأ واحد في كل سطر"
    ),
    "MISSION" to mapOf(
        "RU" to "МИССИЯ",
        "AR" to "المهمة"
    ),
    "VISION" to mapOf(
        "RU" to "ВИДЕНИЕ",
        "AR" to "الرؤية"
    ),
    "ORGANIZATION STRUCTURE" to mapOf(
        "RU" to "ОРГАНИЗАЦИОННАЯ СТРУКТУРА",
        "AR" to "الهيكل التنظيمي"
    ),
    "Clear all screenshot attempts?" to mapOf(
        "RU" to "Очистить все попытки снимка экрана?",
        "AR" to "هل تريد مسح كل محاولات لقطة الشاشة؟"
    ),
    "This removes the server screenshot audit list for TAREK." to mapOf(
        "RU" to "Это удалит серверный журнал снимков экрана TAREK.",
        "AR" to "سيؤدي هذا إلى إزالة سجل لقطات الشاشة الخاص بـ TAREK من الخادم."
    ),
    "KNOWLEDGE BASE" to mapOf(
        "RU" to "БАЗА ЗНАНИЙ",
        "AR" to "قاعدة المعرفة"
    ),
    "FATIMA AI" to mapOf(
        "RU" to "FATIMA AI",
        "AR" to "FATIMA AI"
    ),
    "PRESETS" to mapOf(
        "RU" to "ПРЕСЕТЫ",
        "AR" to "إعدادات مسبقة"
    ),
    "Setup" to mapOf(
        "RU" to "Настройка",
        "AR" to "الإعدادات"
    ),
    "Company identity, roles and organization" to mapOf(
        "RU" to "Данные компании, должности и организация",
        "AR" to "هوية الشركة والأدوار والتنظيم"
    ),
    "Company identity is managed by the Cloudflare tenant configuration." to mapOf(
        "RU" to "Идентификация компании управляется конфигурацией арендатора Cloudflare.",
        "AR" to "تتم إدارة هوية الشركة من خلال إعدادات مستأجر Cloudflare."
    ),
    "No social sources configured." to mapOf(
        "RU" to "Источники социальных сетей не настроены.",
        "AR" to "لم يتم إعداد مصادر اجتماعية."
    ),
    "Source URL" to mapOf(
        "RU" to "URL источника",
        "AR" to "رابط المصدر"
    ),
    "TOTALS" to mapOf(
        "RU" to "ИТОГИ",
        "AR" to "الإجماليات"
    ),
    "LATEST METRICS" to mapOf(
        "RU" to "ПОСЛЕДНИЕ ПОКАЗАТЕЛИ",
        "AR" to "أحدث المؤشرات"
    ),
    "SAVE SOURCES" to mapOf(
        "RU" to "СОХРАНИТЬ ИСТОЧНИКИ",
        "AR" to "حفظ المصادر"
    ),
    "COLLECT NOW" to mapOf(
        "RU" to "СОБРАТЬ СЕЙЧАС",
        "AR" to "جمع الآن"
    ),
    "Title" to mapOf(
        "RU" to "Заголовок",
        "AR" to "العنوان"
    ),
    "Owner" to mapOf(
        "RU" to "Владелец",
        "AR" to "المالك"
    ),
    "Channel" to mapOf(
        "RU" to "Канал",
        "AR" to "القناة"
    ),
    "Due date" to mapOf(
        "RU" to "Срок",
        "AR" to "تاريخ الاستحقاق"
    ),
    "Proof requirement" to mapOf(
        "RU" to "Требование к подтверждению",
        "AR" to "متطلبات الإثبات"
    ),
    "SUPPORT" to mapOf(
        "RU" to "ПОДДЕРЖКА",
        "AR" to "الدعم"
    ),
    "Write problem to Jonas Berg" to mapOf(
        "RU" to "Сообщить о проблеме Jonas Berg",
        "AR" to "اكتب المشكلة إلى Jonas Berg"
    ),
    "Issue description" to mapOf(
        "RU" to "Описание проблемы",
        "AR" to "وصف المشكلة"
    ),
    "SUPPORT CATEGORY" to mapOf(
        "RU" to "КАТЕГОРИЯ ПОДДЕРЖКИ",
        "AR" to "فئة الدعم"
    ),
    "HELP" to mapOf(
        "RU" to "ПОМОЩЬ",
        "AR" to "مساعدة"
    ),
    "FUNCTIONALITY problem" to mapOf(
        "RU" to "Проблема с функциональностью",
        "AR" to "مشكلة في الوظيفة"
    ),
    "REQUEST - new feature" to mapOf(
        "RU" to "Запрос — новая функция",
        "AR" to "طلب — ميزة جديدة"
    ),
    "REQUEST - What + When" to mapOf(
        "RU" to "Запрос — что и когда",
        "AR" to "طلب — ماذا ومتى"
    ),
    "Branch" to mapOf(
        "RU" to "Филиал",
        "AR" to "الفرع"
    ),
    "Note" to mapOf(
        "RU" to "Заметка",
        "AR" to "ملاحظة"
    ),
    "PROTECTED VIEW" to mapOf(
        "RU" to "ЗАЩИЩЁННЫЙ ПРОСМОТР",
        "AR" to "عرض محمي"
    ),
    "No share or external-open action is available." to mapOf(
        "RU" to "Действия «Поделиться» или внешнего открытия нет.",
        "AR" to "لا يتوفر إجراء للمشاركة أو الفتح الخارجي."
    ),
    "Image cannot be decoded." to mapOf(
        "RU" to "Не удалось декодировать изображение.",
        "AR" to "تعذر فك ترميز الصورة."
    ),
    "PDF cannot be opened." to mapOf(
        "RU" to "Не удалось открыть PDF.",
        "AR" to "تعذر فتح ملف PDF."
    ),
    "PDF page cannot be rendered." to mapOf(
        "RU" to "Не удалось отобразить страницу PDF.",
        "AR" to "تعذر عرض صفحة PDF."
    ),
    "Audio cannot be prepared." to mapOf(
        "RU" to "Не удалось подготовить аудио.",
        "AR" to "تعذر تجهيز الصوت."
    ),
    "Archive" to mapOf(
        "RU" to "Архивировать",
        "AR" to "أرشفة"
    ),
    "Block" to mapOf(
        "RU" to "Заблокировать",
        "AR" to "حظر"
    ),
    "Unblock" to mapOf(
        "RU" to "Разблокировать",
        "AR" to "إلغاء الحظر"
    ),
    "PAUSED" to mapOf(
        "RU" to "ПРИОСТАНОВЛЕН",
        "AR" to "متوقف"
    ),
    "VIEW IMAGE ATTACHMENT" to mapOf(
        "RU" to "ПРОСМОТРЕТЬ ИЗОБРАЖЕНИЕ",
        "AR" to "عرض الصورة المرفقة"
    ),
    "VIEW PDF ATTACHMENT" to mapOf(
        "RU" to "ПРОСМОТРЕТЬ PDF",
        "AR" to "عرض ملف PDF المرفق"
    ),
    "OPEN PROTECTED ATTACHMENT" to mapOf(
        "RU" to "ОТКРЫТЬ ЗАЩИЩЁННОЕ ВЛОЖЕНИЕ",
        "AR" to "فتح المرفق المحمي"
    ),
    "📎 ATTACH IMAGE, SOUND OR FILE" to mapOf(
        "RU" to "📎 ПРИКРЕПИТЬ ИЗОБРАЖЕНИЕ, ЗВУК ИЛИ ФАЙЛ",
        "AR" to "📎 إرفاق صورة أو صوت أو ملف"
    ),
    "points" to mapOf(
        "RU" to "баллов",
        "AR" to "نقاط"
    ),
    "This immediately signs the person out, prevents every new login, and closes any active QR or NFC work session on the server." to mapOf(
        "RU" to "Это немедленно завершит сеанс, запретит новые входы и закроет активную рабочую сессию QR или NFC на сервере.",
        "AR" to "سيؤدي هذا فورًا إلى تسجيل خروج الشخص ومنع أي تسجيل دخول جديد وإغلاق جلسة العمل النشطة عبر QR أو NFC على الخادم."
    ),
    "This restores login access. It does not create or reopen a work session." to mapOf(
        "RU" to "Это восстановит доступ. Рабочая сессия не создаётся и не открывается заново.",
        "AR" to "يعيد هذا الوصول إلى تسجيل الدخول، لكنه لا ينشئ جلسة عمل ولا يعيد فتحها."
    ),
    "Consistency" to mapOf(
        "RU" to "Последовательность",
        "AR" to "الالتزام"
    ),
    "Creativity" to mapOf(
        "RU" to "Креативность",
        "AR" to "الإبداع"
    ),
    "Problem solving" to mapOf(
        "RU" to "Решение проблем",
        "AR" to "حل المشكلات"
    ),
    "Leadership" to mapOf(
        "RU" to "Лидерство",
        "AR" to "القيادة"
    ),
    "Ownership" to mapOf(
        "RU" to "Ответственность",
        "AR" to "المسؤولية"
    ),
    "Achievements" to mapOf(
        "RU" to "Достижения",
        "AR" to "الإنجازات"
    ),
    "Doing your job in a consistent way." to mapOf(
        "RU" to "Выполнять свою работу последовательно и стабильно.",
        "AR" to "أداء عملك بطريقة متسقة."
    ),
    "Thinking out of the box and finding new solutions." to mapOf(
        "RU" to "Мыслить нестандартно и находить новые решения.",
        "AR" to "التفكير خارج الصندوق وإيجاد حلول جديدة."
    ),
    "Solve problems immediately with no delay. If you cannot solve them, report them to the manager above." to mapOf(
        "RU" to "Решать проблемы сразу. Если решить их нельзя, сообщать менеджеру выше.",
        "AR" to "حل المشكلات فورًا دون تأخير. وإذا تعذر حلها، أبلغ المدير الأعلى."
    ),
    "Assign the right task to the right employee and follow up to check if it is completed." to mapOf(
        "RU" to "Назначать правильную задачу правильному сотруднику и проверять её выполнение.",
        "AR" to "إسناد المهمة المناسبة للموظف المناسب والمتابعة للتأكد من إنجازها."
    ),
    "Own tasks and resolve them within defined deadlines. Keep service-level agreements at all times. Report unsolved problems to higher management, resolve all tickets, and show ownership energy." to mapOf(
        "RU" to "Отвечать за задачи и решать их в установленные сроки. Всегда соблюдать SLA. Сообщать нерешённые проблемы руководству выше, закрывать все тикеты и проявлять ответственность.",
        "AR" to "تحمل مسؤولية المهام وحلها ضمن المواعيد المحددة. الحفاظ على اتفاقيات مستوى الخدمة دائمًا. إبلاغ الإدارة العليا بالمشكلات غير المحلولة وحل جميع التذاكر وإظهار روح المسؤولية."
    ),
    "Ensure team, customer and company are satisfied. Ensure team members follow guidelines and achieve their KPIs. Reach company sales and quality targets." to mapOf(
        "RU" to "Обеспечивать удовлетворённость команды, клиента и компании. Следить за соблюдением правил и достижением KPI. Достигать целей компании по продажам и качеству.",
        "AR" to "ضمان رضا الفريق والعميل والشركة. ضمان اتباع أعضاء الفريق للإرشادات وتحقيق مؤشرات الأداء. تحقيق أهداف الشركة في المبيعات والجودة."
    ),
    "MANAGER" to mapOf(
        "RU" to "МЕНЕДЖЕР",
        "AR" to "المدير"
    ),
    "REVIEW DATE" to mapOf(
        "RU" to "ДАТА ПРОВЕРКИ",
        "AR" to "تاريخ المراجعة"
    ),
    "SAVED AT · SERVER" to mapOf(
        "RU" to "СОХРАНЕНО · СЕРВЕР",
        "AR" to "تم الحفظ · الخادم"
    ),
    "ENTERED BY" to mapOf(
        "RU" to "ВВЁЛ",
        "AR" to "أدخله"
    ),
    "LAST UPDATED BY" to mapOf(
        "RU" to "ПОСЛЕДНИЙ РЕДАКТОР",
        "AR" to "آخر من حدّثه"
    ),
    "LAST UPDATED AT" to mapOf(
        "RU" to "ПОСЛЕДНЕЕ ИЗМЕНЕНИЕ",
        "AR" to "آخر تحديث"
    ),
    "Signed-in manager" to mapOf(
        "RU" to "Менеджер текущего входа",
        "AR" to "المدير المسجل الدخول"
    ),
    "Assigned after SAVE" to mapOf(
        "RU" to "Назначается после СОХРАНИТЬ",
        "AR" to "يُحدد بعد الحفظ"
    ),
    "Display" to mapOf(
        "RU" to "Отображение",
        "AR" to "عرض"
    ),
    "Delete" to mapOf(
        "RU" to "Удалить",
        "AR" to "حذف"
    ),
    "MY\nTICKETS" to mapOf(
        "RU" to "МОИ\nТИКЕТЫ",
        "AR" to "تذاكري"
    ),
    "CRITERIA" to mapOf(
        "RU" to "КРИТЕРИЕВ",
        "AR" to "معايير"
    ),
    "Approved Caffeine knowledge assistant" to mapOf(
        "RU" to "Утверждённый помощник по знаниям Caffeine",
        "AR" to "مساعد معرفة Caffeine المعتمد"
    ),
    "Approved text procedures from Caffeine Learning MCP" to mapOf(
        "RU" to "Утверждённые текстовые процедуры из Caffeine Learning MCP",
        "AR" to "إجراءات نصية معتمدة من Caffeine Learning MCP"
    ),
    "Ask a company question. Fatima answers only from approved Caffeine Learning & Training sources." to mapOf(
        "RU" to "Задайте вопрос о компании. Фатима отвечает только по утверждённым источникам Caffeine Learning & Training.",
        "AR" to "اطرح سؤالاً عن الشركة. تجيب فاطمة فقط من مصادر Caffeine Learning & Training المعتمدة."
    ),
    "Loading approved knowledge documents…" to mapOf(
        "RU" to "Загрузка утверждённых документов знаний…",
        "AR" to "جار تحميل مستندات المعرفة المعتمدة…"
    ),
    "SWIPE LEFT / RIGHT" to mapOf(
        "RU" to "СВАЙП ВЛЕВО / ВПРАВО",
        "AR" to "اسحب يسارًا / يمينًا"
    )
)
