/*
 * Turns a per-message key function into a lookup by index over a list of messages.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.TriChatMessage

class TriChatItemKeys(
    private val key: (TriChatMessage) -> Any,
    private val items: List<TriChatMessage>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
