/*
 * Builds a callback that passes the conversation's userId to onOpen each time it is invoked.
 */
package com.selnenor.app.ui

import com.selnenor.app.data.DMConversation

private fun DMInboxOpenAction(conv: DMConversation, onOpen: (Int) -> Unit): () -> Unit { return { onOpen(conv.userId) } }
