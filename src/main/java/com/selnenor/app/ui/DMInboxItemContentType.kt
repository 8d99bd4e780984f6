/*
 * Returns the caller's content-type value for the conversation at index i of convs.
 */
package com.selnenor.app.ui

import com.selnenor.app.data.DMConversation

private fun DMInboxItemContentType(contentType: (DMConversation) -> Any?, convs: List<DMConversation>, i: Int): Any? = contentType(convs[i])
