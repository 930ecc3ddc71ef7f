/*
 * Steps of a delivery run, each with an integer code; CANCEL uses -1.
 */
package com.fenletor.gobot_temi.scene.delivery

enum class DeliveryStep(
    val value: Int,
) {
    START(0),
    DELIVERY(1),
    TAKING(2),
    MESSAGE(3),
    RETURN(4),
    COMPLETE(5),
    CANCEL(-1)
}
