package com.fenletor.gobot_temi.other

/**
 * value is the mode value the server sends and the settings store; mode is its display name.
 */
enum class WorkingMode(val value: String, val mode: String) {
    WALKER("walker", "Walker"),
    PROMOTER("promoter", "Promoter"),
    PATROLLER("patroller", "Patroller"),
    USHER("usher", "Usher")
}
