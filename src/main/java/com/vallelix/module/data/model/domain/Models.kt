package com.vallelix.module.data.model.domain

import com.vallelix.ui.models.AttachmentUiModel

data class GroupModel(val eid: String, val permissions: List<String>?) {
    fun hasPermission(permission: String) = permissions.orEmpty().contains(permission)
}

data class UserModel(val eid: String, val userState: UserState) {
    enum class UserState { ACTIVE, ANONYMIZED }
}

/** [date] is in epoch milliseconds; [containerEid] is the network, group or user it was posted to. */
data class MessageModel(
    val eid: String,
    val networkEid: String,
    val containerEid: String,
    val text: String,
    val date: Long,
    val attachment: AttachmentUiModel.Url?
)
