package com.tordavex.cso.staff.ui

/**
 * Key function that gives every item a null key.
 */
internal object KnowledgeDocumentNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
