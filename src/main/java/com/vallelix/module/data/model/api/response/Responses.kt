/*
 * Gson-mapped shapes of the server's network and feature responses. A network's permissions list,
 * its theme and its terms may each be absent.
 */
package com.vallelix.module.data.model.api.response

import com.google.gson.annotations.SerializedName

data class NetworkResponse(
    val eid: String,
    val name: String,
    val theme: ThemeResponse?,
    val terms: TermsResponse?,
    val privacyStatement: String?,
    val passwordRequired: Boolean,
    val permissions: List<String>?
) {
    /**
     * A missing permissions list counts as empty, so every check on it gives false.
     */
    fun hasPermission(permission: String) = permissions.orEmpty().contains(permission)
}

data class ThemeResponse(val primaryColor: String, val textColor: String)

data class TermsResponse(val name: String?, val accepted: Boolean)

/**
 * Each flag defaults to false, and SerializedName maps the snake_case JSON keys.
 * FeatureToggleRepository builds instances positionally in this same field order.
 */
data class FeaturesResponse(
    @SerializedName("multiple_pins") val multiplePins: Boolean = false,
    @SerializedName("postable_options_endpoint") val postableOptionsEndpoint: Boolean = false,
    @SerializedName("search_v2") val searchV2: Boolean = false
)

data class GroupTypeResponse(val id: String, val name: String?)
