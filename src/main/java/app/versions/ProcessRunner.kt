package app.versions

import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** Runs external commands. */
open class ProcessRunner {
    /** The outcome of a run: [ok] when it exited with 0 within its time, and what it wrote to standard output. */
    data class Result(val ok: Boolean, val output: String)

    /** Runs [spec], killing it after [timeout]; a command that cannot start is not ok. */
    open suspend fun execute(spec: ProcessSpec, timeout: Duration): Result = coroutineScope {
        val process = try {
            ProcessBuilder(spec.args)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment().putAll(spec.environment) }
                .start()
        } catch (e: IOException) {
            return@coroutineScope Result(ok = false, output = "")
        }
        process.outputStream.close()
        // Standard output is drained while the command runs, so a full pipe cannot stall it.
        val output = async(Dispatchers.IO) { process.inputStream.bufferedReader().readText() }
        try {
            val finished = runInterruptible(Dispatchers.IO) {
                process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            }
            if (!finished) process.destroyForcibly()
            Result(ok = finished && process.exitValue() == 0, output = output.await())
        } finally {
            process.destroyForcibly()
        }
    }
}
