/*
 * Serializable work scan body where only scanMethod and tagSerial are required, and occurredAtMs
 * defaults to construction time.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkScanRequest(
  val action: String? = null,
  val scanMethod: String,
  val tagSerial: String,
  val occurredAtMs: Long = System.currentTimeMillis(),
  val clientScanId: String = "",
  val confirmedImmediateAction: Boolean = false,
  val offlineQueued: Boolean = false,
)
