/*
 * Maps robot commands to the lowercase string for each command.
 */
package com.fenletor.gobot_temi.other

enum class RobotAction(val value: String) {
    READY("ready"),
    GO("go"),
    RETURN("return")
}
