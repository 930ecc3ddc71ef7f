package com.fenletor.gobot_temi.scene.walker

/**
 * Walker movement state: idle, heading to the target, or returning to the start point.
 */
enum class Status {
    STOP,   //靜止狀態
    RUN,    //出發到目標
    RETURN, //回到起點
}
