/*
 * Maps navigation progress states to the lowercase text each one carries.
 */
package com.fenletor.gobot_temi.other

enum class LocationStatus(val value: String) {
    START("start"),
    DETECTED("obstacle detected"),
    CALCULATING("calculating"),
    GOING("going"),
    COMPLETE("complete"),
    ABORT("abort")
}
