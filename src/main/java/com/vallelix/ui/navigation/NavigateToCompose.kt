/*
 * Says where compose opens, whether a recipient is set, and which kind of message is written.
 */
package com.vallelix.ui.navigation

data class NavigateToCompose(val containerEid: String, val hasRecipient: Boolean, val messageType: String)
