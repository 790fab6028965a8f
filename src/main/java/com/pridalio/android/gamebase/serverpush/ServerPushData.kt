/*
 * Holds a server push's fields read-only. The constructor is private, so values arrive only
 * through Builder. Builder's four constructor arguments are given up front; the other six start
 * null and are set by chained setters. build() copies every field at that moment.
 * copyWithEventName makes a fresh builder that differs only in eventName, which becomes the built
 * object's type.
 */
package com.pridalio.android.gamebase.serverpush

import com.pridalio.android.gamebase.base.ValueObject

/**
 * A push from the game server; [type] is its event name (such as "appKickout").
 */
class ServerPushData private constructor(builder: Builder) : ValueObject() {
    /**
     * The builder's eventName is exposed under the name type.
     */
    val type: String? = builder.eventName
    val pushType: String? = builder.pushType
    val pushId: String? = builder.pushId
    val pushData: String? = builder.pushData
    val board: String? = builder.board
    val category: String? = builder.category
    /**
     * Unlike the other fields, this is a nullable Boolean, not a string.
     */
    val referenceId: Boolean? = builder.referenceId
    val reason: String? = builder.reason
    val buttonLabel: String? = builder.buttonLabel
    val cloudData: String? = builder.cloudData

    class Builder(
        internal val eventName: String?,
        internal val pushType: String?,
        internal val pushId: String?,
        internal val pushData: String?
    ) {
        internal var board: String? = null
        internal var category: String? = null
        internal var referenceId: Boolean? = null
        internal var reason: String? = null
        internal var buttonLabel: String? = null
        internal var cloudData: String? = null

        /**
         * Each setter returns the same builder through apply, so calls chain; passing null clears
         * the field.
         */
        fun setBoard(board: String?) = apply { this.board = board }
        fun setCategory(category: String?) = apply { this.category = category }
        fun setReferenceId(referenceId: Boolean?) = apply { this.referenceId = referenceId }
        fun setReason(reason: String?) = apply { this.reason = reason }
        fun setButtonLabel(buttonLabel: String?) = apply { this.buttonLabel = buttonLabel }
        fun setCloudData(cloudData: String?) = apply { this.cloudData = cloudData }
        /**
         * Field values are read once here, so changing or reusing the builder afterward leaves
         * earlier built objects unchanged.
         */
        fun build() = ServerPushData(this)

        /**
         * copyWithEventName carries over all fields but eventName and leaves the source builder
         * untouched.
         */
        companion object {
            /** A copy of [builder] under another event name. */
            @JvmStatic
            fun copyWithEventName(builder: Builder, eventName: String): Builder =
                Builder(eventName, builder.pushType, builder.pushId, builder.pushData)
                    .setBoard(builder.board)
                    .setCategory(builder.category)
                    .setReferenceId(builder.referenceId)
                    .setReason(builder.reason)
                    .setButtonLabel(builder.buttonLabel)
                    .setCloudData(builder.cloudData)
        }
    }
}
