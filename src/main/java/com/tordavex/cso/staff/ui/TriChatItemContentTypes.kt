/*
 * Turns a per-message content-type function into a lookup by index over a fixed list of messages.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.TriChatMessage

class TriChatItemContentTypes(
    private val contentType: (TriChatMessage) -> Any?,
    private val items: List<TriChatMessage>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
