/*
 * Maps Bluetooth statuses to input codes and output tags; TRIGGER and BANK have no input code, the
 * first four no output tag.
 */
package com.fenletor.gobot_temi.other

enum class BluetoothStatus(val inputValue: String, val outputValue: String) {
    NORMAL_TEMPERATURE("N", ""),
    HOT("H", ""),
    TRIP("T", ""),
    SAFE("S", ""),
    CHARGING("C", "<CHARGING>"),
    ON_5V("A", "<5 ON>"),
    OFF_5V("B", "<5 OFF>"),
    ON_12V("E", "<12 ON>"),
    OFF_12V("F", "<12 OFF>"),
    TRIGGER("", "<TRIGGER>"),
    BANK("", "<BANK>")
}
