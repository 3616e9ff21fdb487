/*
 * Loads a training-media manifest for users whose navigation includes LIBRARY, keeping progress
 * and errors in the state flow and dropping responses that a newer load or a change of signed-in
 * user has superseded, as tracked by two generation counters. Bitmaps for manifest assets are
 * fetched through a four-permit semaphore, decoded off the main thread and kept in a byte-bounded
 * LRU cache keyed by asset hash and clamped size; a new manifest revision empties that cache.
 * Organization values are saved through the shared mutate helper.
 */
package com.tordavex.cso.staff.data

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CsoViewModel(
    private val session: SessionStore,
    private val chatCache: ChatAttachmentCache,
    private val appContext: Context,
) : ViewModel() {
    private val api = CsoApi(session)
    private val _state = MutableStateFlow(CsoUiState())
    private val trainingMediaRequests = Semaphore(4)
    private val trainingMediaBitmaps = object : LruCache<String, Bitmap>(
        minOf(64L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8L).toInt(),
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private var authGeneration = 0L
    private var trainingMediaManifestGeneration = 0L
    fun loadTrainingMediaManifest(language: String, force: Boolean = false) = viewModelScope.launch {
        if (_state.value.user?.nav?.contains("LIBRARY") != true) return@launch
        // While a load is in flight, even a forced reload returns here without starting a second
        // request.
        if (_state.value.trainingMediaLoading) return@launch
        if (!force && _state.value.trainingMediaManifest != null) return@launch
        // Each call takes a new generation, so any later call makes this one's result stale;
        // ownerGeneration records the sign-in generation at request time.
        val generation = ++trainingMediaManifestGeneration
        val ownerGeneration = authGeneration
        _state.value = _state.value.copy(trainingMediaLoading = true, trainingMediaError = null)
        runCatching { api.trainingMediaManifest(language) }.onSuccess { response ->
            // Drop results superseded by a newer request or a change of signed-in user.
            if (generation != trainingMediaManifestGeneration || ownerGeneration != authGeneration) {
                return@onSuccess
            }
            val media = response.media
            // A missing catalogue, any schema version other than 1, or an empty poster list all
            // count as unavailable.
            if (!response.ok || media == null || media.schemaVersion != 1 || media.posters.isEmpty()) {
                _state.value = _state.value.copy(
                    trainingMediaLoading = false,
                    trainingMediaError = "Training media catalogue is unavailable.",
                )
            } else {
                val previousRevision = _state.value.trainingMediaManifest?.revision
                // Cached bitmaps survive a forced reload of the same revision; the first load sees
                // a null revision and evicts an already empty cache.
                if (previousRevision != media.revision) trainingMediaBitmaps.evictAll()
                _state.value = _state.value.copy(
                    trainingMediaManifest = media,
                    trainingMediaLoading = false,
                    trainingMediaError = null,
                )
            }
        }.onFailure {
            if (generation != trainingMediaManifestGeneration || ownerGeneration != authGeneration) {
                return@onFailure
            }
            _state.value = _state.value.copy(
                trainingMediaLoading = false,
                trainingMediaError = "Training images require an internet connection.",
            )
        }
    }

    suspend fun trainingMediaBitmap(asset: TrainingMediaAsset, maxDimension: Int): Bitmap? {
        // A request for 100 becomes 240 and one for 2000 becomes 1600, and each size of an asset
        // gets its own cache entry.
        val dimension = maxDimension.coerceIn(240, 1600)
        val key = "${asset.sha256}:$dimension"
        trainingMediaBitmaps.get(key)?.let { return it }
        trainingMediaRequests.withPermit {
            // Another request may have filled the cache while waiting for a permit.
            trainingMediaBitmaps.get(key)?.let { return it }
            // If the fetch or decode throws, the exception reaches the caller and nothing is
            // cached.
            val bytes = api.trainingMedia(asset)
            val bitmap = withContext(Dispatchers.Default) {
                decodeTrainingMediaBitmap(bytes, dimension)
            }
            trainingMediaBitmaps.put(key, bitmap)
            return bitmap
        }
    }

    fun saveOrganizationValues(mission: String, vision: String, principles: List<String>) = viewModelScope.launch {
        mutate("Organization values saved", mutation = { api.saveOrganizationValues(mission, vision, principles) })
    }
}
