/*
 * Decodes the JSON promotionTask object into OnChangeInit, beside the reply's actionId.
 */
package com.fenletor.gobot_temi.model

import com.google.gson.annotations.SerializedName

data class PromotionResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("promotionTask")
    val onChangeInit: OnChangeInit
)
