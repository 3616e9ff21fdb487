package com.tordavex.cso.staff.data

// Ignores results from a connection started under an older auth generation.
internal fun connectTriChatStateUpdate(model: CsoViewModel, generation: Long) {
    // A stale generation leaves the connected flag untouched, so a newer session isn't marked
    // connected.
    if (generation == model.authGeneration) {
        model._state.value = model._state.value.copy(triChatOnline = true)
    }
}
