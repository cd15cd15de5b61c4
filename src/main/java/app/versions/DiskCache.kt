package app.versions

import com.altatix.cache.DiskPolicy
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant

/** Opens the on-disk caches, each in a folder of its own under [directory]. */
class DiskCacheFactory(private val directory: Path) {
    /** The store [name] at [version], or null when its folder cannot be made. */
    fun open(name: String, version: Int, policy: DiskPolicy): DiskCache? = try {
        // A new version starts from an empty folder, so entries written in an older format are never read.
        val folder = name.replace(Regex("[^A-Za-z0-9._-]+"), "_")
        DiskCache(name, Files.createDirectories(directory.resolve(folder).resolve("v$version")), policy)
    } catch (e: IOException) {
        null
    }
}

/** Bytes per (namespace, key) in files under [directory]; an entry older than the policy's TTL counts as absent. */
class DiskCache internal constructor(
    val name: String,
    private val directory: Path,
    private val policy: DiskPolicy,
) {
    fun read(namespace: String, key: String): ByteArray? {
        val file = fileOf(namespace, key)
        return try {
            val written = Files.getLastModifiedTime(file).toInstant()
            if (written.plus(policy.ttl).isBefore(Instant.now())) null else Files.readAllBytes(file)
        } catch (e: IOException) {
            null
        }
    }

    fun write(namespace: String, key: String, bytes: ByteArray) {
        val file = fileOf(namespace, key)
        Files.createDirectories(file.parent)
        // Written aside and moved in place, so a reader never sees half an entry.
        val partial = Files.createTempFile(file.parent, "entry", ".tmp")
        Files.write(partial, bytes)
        Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    // Keys such as URLs and scoped names are not file names, so each is stored under its hash.
    private fun fileOf(namespace: String, key: String): Path {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return directory.resolve(namespace.replace(Regex("[^A-Za-z0-9._-]+"), "_"))
            .resolve(digest.joinToString("") { "%02x".format(it) })
    }
}
