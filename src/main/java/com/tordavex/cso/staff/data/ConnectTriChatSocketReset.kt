package com.tordavex.cso.staff.data

// Ignores results from a connection started under an older auth generation.
internal fun connectTriChatSocketReset(model: CsoViewModel, generation: Long) {
    // Only the current generation may drop the socket, so a late failure can't discard a newer
    // connection.
    if (generation == model.authGeneration) {
        model.triChatSocket = null
        model._state.value = model._state.value.copy(triChatOnline = false)
    }
}
