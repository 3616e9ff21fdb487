package com.tordavex.cso.staff.ui

/**
 * Content-type function that gives every item a null content type.
 */
internal object KnowledgeDocumentNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
