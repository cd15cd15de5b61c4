package com.altatix.client.advisories

/** A manifest handed in by the host: its path inside the project and its [text]. */
data class DependencyAdvisoriesRequest(val file: String, val text: String)

/** The vulnerable packages a manifest declares, as pinned by its [lockfile]. */
data class DependencyAdvisoriesResponse(
    val manifest: String,
    val lockfile: String?,
    val resolved: Int,
    val unscanned: Boolean,
    val vulnerable: List<VulnerablePackageResponse>,
)

/** Every lockfile of the project with its vulnerable packages. */
data class ProjectAdvisoriesResponse(
    val lockfiles: List<LockfileAdvisoriesResponse>,
    val vulnerabilityScanEnabled: Boolean,
)

data class LockfileAdvisoriesResponse(
    val lockfile: String,
    val manager: String,
    val installed: Int,
    val vulnerable: List<VulnerablePackageResponse>,
)

/** An installed package and its advisories; the manifest fields are set only for a declared package. */
data class VulnerablePackageResponse(
    val name: String,
    val version: String,
    val advisories: List<AdvisoryResponse>,
    val fixedVersion: String? = null,
    val writtenVersion: String? = null,
    val startLine: Int? = null,
    val startColumn: Int? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
)

data class AdvisoryResponse(
    val id: String,
    val summary: String?,
    val severity: String?,
    val aliases: List<String>,
    val fixed: String?,
    val url: String,
)
