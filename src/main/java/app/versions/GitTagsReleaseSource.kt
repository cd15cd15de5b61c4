package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases
import com.altatix.process.ProcessSpec
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Enumerates a git-served package's released versions from its remote tags via
 * `git ls-remote --tags --refs <url>`, with **tag names as the versions**.
 *
 * Used for [PackageEcosystem.SWIFT], whose remote deps are git addresses: an
 * `https://`, `http://`, `ssh://` or `git://` URL, or an scp-style `git@host:…` address.
 * Anything else (including an argument starting with `-` or containing whitespace)
 * short-circuits to `null` without running `git`.
 */
class GitTagsReleaseSource(private val processRunner: ProcessRunner) : EcosystemReleaseSource {
    override val ecosystem = PackageEcosystem.SWIFT

    override suspend fun fetchEcosystemReleases(url: String): Releases? {
        if (!isGitUrl(url)) return null
        // Prompts are disabled so a repository needing credentials fails instead of blocking until
        // the timeout. Allowed transports match the accepted URL schemes.
        val spec = ProcessSpec(
            args = listOf("git", "ls-remote", "--tags", "--refs", url),
            environment = mapOf(
                "GIT_TERMINAL_PROMPT" to "0",
                "GIT_SSH_COMMAND" to "ssh -o BatchMode=yes",
                "GIT_ALLOW_PROTOCOL" to "https:http:ssh:git",
            ),
        )
        val result = processRunner.execute(spec, TIMEOUT)
        // A failed or timed-out run yields null.
        if (!result.ok) return null
        // Each line is `<sha>\t<ref>`. For `abc\trefs/tags/v1.2.0` this gives `v1.2.0`, and lines
        // with no tab are dropped.
        val tags = result.output.lines()
            .mapNotNull { line -> line.substringAfter('\t', "").removePrefix("refs/tags/").takeIf { it.isNotEmpty() } }
        return Releases(tags)
    }

    private fun isGitUrl(url: String): Boolean = when {
        // A leading `-` would be read by git as an option rather than a URL.
        url.startsWith("-") -> false
        url.any(Char::isWhitespace) -> false
        url.startsWith("https://") -> true
        url.startsWith("http://") -> true
        url.startsWith("ssh://") -> true
        url.startsWith("git://") -> true
        url.matches(gitUrlRegex) -> true
        else -> false
    }

    private companion object {
        val TIMEOUT = 20.toDuration(DurationUnit.SECONDS)
        val gitUrlRegex = Regex("[A-Za-z0-9._-]+@[A-Za-z0-9.-]+:[^\\s]+")
    }
}
