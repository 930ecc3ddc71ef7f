/*
 * Pairs the off and on states with their codes, "0" and "1".
 */
package com.fenletor.gobot_temi.other

enum class BluetoothOnOff(val value: String) {
    OFF("0"),
    ON("1")
}
