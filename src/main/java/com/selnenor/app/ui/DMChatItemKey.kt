/*
 * Returns the caller-supplied key for the message at index i of msgs.
 */
package com.selnenor.app.ui

import com.selnenor.app.data.DMMessage

private fun DMChatItemKey(key: (DMMessage) -> Any, msgs: List<DMMessage>, i: Int): Any = key(msgs[i])
