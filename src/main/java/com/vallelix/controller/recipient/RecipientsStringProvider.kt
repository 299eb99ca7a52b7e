/*
 * Turns a group type id into localized recipient-picker strings. It builds a resource name from a
 * fixed prefix and the group type's name, then looks that name up at runtime. Every public getter
 * goes through getGroupTypeNameKey and getStringResource. A missing type or resource is logged as
 * a warning and yields null rather than an exception.
 */
package com.vallelix.controller.recipient

import android.content.Context
import android.content.res.Resources
import com.vallelix.VallelixApplication
import com.vallelix.module.data.model.api.response.GroupTypeResponse
import com.vallelix.util.Logger
import nl.vallelix.suitsupply.R

class RecipientsStringProvider(val context: Context) {
    private val TAG = RecipientsStringProvider::class.java.simpleName

    fun getPublicVisibilityDescription(): String =
        context.getString(R.string.COMPOSE_GROUP_PUBLIC_DESCRIPTION)

    fun getGroupTypeName(typeId: String, groupTypes: List<GroupTypeResponse>): String? {
        // If no name is found, the template writes "null", giving RECIPIENTPICKER_TYPE_null, which
        // is looked up like any other key.
        val nameKey = "RECIPIENTPICKER_TYPE_${getGroupTypeNameKey(typeId, groupTypes)}"
        return getStringResource(nameKey)
    }

    fun getGroupTypeDescription(
        typeId: String,
        isAllowed: Boolean,
        groupTypes: List<GroupTypeResponse>
    ): String? {
        val nameKey = getGroupTypeNameKey(typeId, groupTypes)
        // Example: typeId "network" with isAllowed false gives
        // RECIPIENTPICKER_DESCRIPTION_NOT_ALLOWED_everyone.
        val description =
            if (isAllowed) {
                "RECIPIENTPICKER_DESCRIPTION_$nameKey"
            } else {
                "RECIPIENTPICKER_DESCRIPTION_NOT_ALLOWED_$nameKey"
            }
        return getStringResource(key = description)
    }

    fun getGroupTypeHeader(typeId: String, groupTypes: List<GroupTypeResponse>): String? {
        val nameKey = "RECIPIENTPICKER_HEADER_${getGroupTypeNameKey(typeId, groupTypes)}"
        return getStringResource(key = nameKey)
    }

    fun getGroupTypeChildGroupsTitle(
        typeId: String,
        networkName: String?,
        groupTypes: List<GroupTypeResponse>
    ): String? {
        val nameKey = "RECIPIENTPICKER_CHILDGROUPS_${getGroupTypeNameKey(typeId, groupTypes)}"
        // networkName fills the string's format argument, and a null name reads the resource
        // without formatting.
        return getStringResource(key = nameKey, arg = networkName)
    }

    /**
     * The id "network" maps to "everyone" without consulting groupTypes. Any other id takes the
     * name of the first matching entry. When that yields null, the id and list size are logged and
     * null is returned.
     */
    private fun getGroupTypeNameKey(groupTypeId: String, groupTypes: List<GroupTypeResponse>) =
        if (groupTypeId == "network") {
            "everyone"
        } else {
            groupTypes.firstOrNull { it.id == groupTypeId }?.name
        }
            ?: run {
                val message = "Could not find groupTypeId $groupTypeId in groupTypes with size " +
                        "${groupTypes.size}"
                Logger.reportWarning(TAG, message)
                null
            }

    @Suppress("SameParameterValue")
    private fun getStringResource(key: String, arg: String? = null): String? {
        return try {
            val packageName = VallelixApplication.application.packageName

            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException, which the catch below turns into null.
            val identifier = context.resources.getIdentifier(key, "string", packageName)
            if (arg != null) context.resources.getString(identifier, arg) else
                context.resources.getString(identifier)
        } catch (e: Resources.NotFoundException) {
            val message = "Could not find recipient string resource: key $key arg $arg"
            Logger.reportWarning(TAG, message, e)
            null
        }
    }
}
