/*
 * Pairs display names with text and speech locales; TCZH shows tc-HK text but speaks zh-CN.
 */
package com.fenletor.gobot_temi.other

import java.util.Locale

enum class RobotLocale(val value: String, val wordLocale: Locale, val soundLocale: Locale) {
    TCTC("繁體中文 - 廣東話", Locale("tc", "HK"), Locale("tc", "HK")),
    TCZH("繁體中文 - 普通話", Locale("tc", "HK"), Locale("zh", "CN"))
}
