package app.versions

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

/** A project folder, read through paths relative to [root] and separated by `/`. */
class ProjectFiles(private val root: Path) {
    /** Every file of the project. */
    fun listFiles(): List<String> = Files.walk(root).use { paths ->
        paths.filter { it.isRegularFile() }.map { it.relativeTo(root).joinToString("/") }.toList()
    }

    /** The file's text, or null when it is absent, unreadable or larger than [maxBytes]. */
    fun readFile(path: String, maxBytes: Long): String? = try {
        val file = root.resolve(path)
        if (Files.size(file) > maxBytes) null else Files.readString(file)
    } catch (e: IOException) {
        null
    }

    companion object {
        /** The folder part of a relative path: `web/app/package.json` gives `web/app`, `package.json` gives `""`. */
        fun directoryOf(path: String): String = path.substringBeforeLast('/', "")
    }
}
