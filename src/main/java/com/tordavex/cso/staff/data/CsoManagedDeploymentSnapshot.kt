/*
 * Reads the app's managed-configuration restrictions through RestrictionsManager and turns them
 * into an immutable snapshot of deployment settings. current builds the snapshot: a missing
 * service, a failed read or an empty bundle gives an unmanaged snapshot with every other field at
 * its default. String values pass through the private bounded helper, which trims them and caps
 * their length.
 */
package com.tordavex.cso.staff.data

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

data class CsoManagedDeploymentSnapshot(
    val isManaged: Boolean,
    val tenantIdentifier: String? = null,
    val serverEnvironment: String? = null,
    val locationIdentifier: String? = null,
    val deploymentChannel: String? = null,
    val allowedLanguages: List<String> = emptyList(),
    val defaultLanguage: String? = null,
) {
    companion object {
        fun current(context: Context): CsoManagedDeploymentSnapshot {
            val manager = context.applicationContext.getSystemService(Context.RESTRICTIONS_SERVICE)
                as? RestrictionsManager ?: return CsoManagedDeploymentSnapshot(isManaged = false)
            // runCatching turns any exception thrown while reading restrictions into the unmanaged
            // result instead of a crash.
            val restrictions = runCatching { manager.applicationRestrictions }.getOrNull()
                ?: return CsoManagedDeploymentSnapshot(isManaged = false)
            // An empty bundle counts as unmanaged, so isManaged is true only when at least one
            // restriction key is present.
            if (restrictions.isEmpty) return CsoManagedDeploymentSnapshot(isManaged = false)

            // Comma-separated language tags, keeping only well-formed ones such as "en" or "pt-br".
            val allowedLanguages = restrictions.getString("allowedLanguages")
                .orEmpty()
                .split(',')
                .map { it.trim().lowercase() }
                .filter { it.matches(Regex("^[a-z]{2,3}(-[a-z0-9]{2,8})?$")) }
                .distinct()
                .take(20)

            // For example, " EN, pt-BR,english,en" becomes ["en", "pt-br"]: "english" fails the
            // pattern because the first part allows only 2–3 letters, and distinct drops the
            // repeated "en".
            return CsoManagedDeploymentSnapshot(
                isManaged = true,
                tenantIdentifier = restrictions.bounded("tenantIdentifier"),
                serverEnvironment = restrictions.bounded("serverEnvironment"),
                locationIdentifier = restrictions.bounded("locationIdentifier"),
                deploymentChannel = restrictions.bounded("deploymentChannel", maxLength = 24),
                allowedLanguages = allowedLanguages,
                defaultLanguage = restrictions.bounded("defaultLanguage", maxLength = 24)
                    ?.lowercase(),
            )
        }

        // Trimmed, non-empty value cut to maxLength characters, or null.
        private fun Bundle.bounded(key: String, maxLength: Int = 100): String? =
            getString(key)?.trim()?.takeIf { it.isNotEmpty() }?.take(maxLength)
    }
}
