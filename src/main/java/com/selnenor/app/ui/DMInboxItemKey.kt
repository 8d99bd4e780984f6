/*
 * Returns the caller-supplied key for the conversation at index i of convs.
 */
package com.selnenor.app.ui

import com.selnenor.app.data.DMConversation

private fun DMInboxItemKey(key: (DMConversation) -> Any, convs: List<DMConversation>, i: Int): Any = key(convs[i])
