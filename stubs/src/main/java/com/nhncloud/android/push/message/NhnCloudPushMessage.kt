// Stand-in for the maker's push SDK (a received message); written from the calls in
// PushConverters.
package com.nhncloud.android.push.message

/**
 * A push message: its id, title, body and extra fields.
 */
class NhnCloudPushMessage(val messageId: String?, val title: String?, val body: String?, val extras: Map<String, String>)
