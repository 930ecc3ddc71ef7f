/*
 * Pairs a welcome title with its subtitle as one immutable value.
 */
package com.fenletor.gobot_temi.scene.usher

data class WelcomeText(val title: String, val subTitle: String)
