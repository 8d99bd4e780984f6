/*
 * Returns the caller's content-type value for the message at index i of msgs.
 */
package com.selnenor.app.ui

import com.selnenor.app.data.DMMessage

private fun DMChatItemContentType(contentType: (DMMessage) -> Any?, msgs: List<DMMessage>, i: Int): Any? = contentType(msgs[i])
