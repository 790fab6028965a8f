// Stand-in for the maker's push SDK (a tapped notification action); written from the calls in
// PushConverters.
package com.nhncloud.android.push.listener

import com.nhncloud.android.push.message.NhnCloudPushMessage

/**
 * An action the user took on a notification: its type (such as "REPLY"), the message and the
 * text the user entered.
 */
class PushAction(val actionType: String, val message: NhnCloudPushMessage, val userText: String?)
