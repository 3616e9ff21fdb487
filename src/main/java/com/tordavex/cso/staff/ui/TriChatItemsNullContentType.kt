package com.tordavex.cso.staff.ui

// Default content type: every item maps to null
object TriChatItemsNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
