/*
 * Provides a shared JSON configuration for attendance data and a crash-tolerant file write: the
 * text goes to a sibling temp file, is synced to disk, then moved over the target, atomically
 * where the filesystem allows.
 */
package com.tordavex.cso.staff.data

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.serialization.json.Json

internal fun attendancePersistenceJson(): Json = Json {
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and missing nullable fields decode as null.
    explicitNulls = false
    encodeDefaults = true
}

internal fun File.atomicWrite(value: String) {
    parentFile?.mkdirs()
    val temp = File(parentFile, "$name.tmp")
    FileOutputStream(temp).use { stream ->
        stream.write(value.toByteArray(Charsets.UTF_8))
        // Flushes the bytes to the device before the rename so a crash cannot leave the target
        // holding a half-written file.
        stream.fd.sync()
    }
    // Fall back to a plain replace where atomic moves are unsupported
    runCatching {
        Files.move(
            temp.toPath(),
            toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }.getOrElse {
        Files.move(temp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
