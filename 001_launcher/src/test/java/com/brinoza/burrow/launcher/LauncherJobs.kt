package com.brinoza.burrow.launcher

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs the launcher as a process of its own, as the program runs, with the stand-in Burrow from
 * `stubs/` as its child, driven through the launcher's standard input. These are the jobs both
 * parts share: 002's tests compile this file too, against 002's own [Launcher].
 */
abstract class LauncherJobs {

    @TempDir lateinit var dir: File

    protected val jar get() = File(dir, "ratel-burrow-all.jar")
    protected val stub = File("../stubs/target/ratel-burrow-all.jar")
    private val runs = mutableListOf<Run>()

    /** A launcher started with [args], whose output lines are read as they come. */
    protected inner class Run(vararg args: String) {
        private val lines = LinkedBlockingQueue<String>()
        val process: Process

        init {
            // javaBinary looks for the runtime beside target/classes.
            val runtime = File("target/runtime").toPath()
            if (!Files.exists(runtime, LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(runtime, File(System.getProperty("java.home")).toPath())
            }
            val classpath = listOf(Launcher::class.java, KotlinVersion::class.java)
                .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
            process = ProcessBuilder(
                listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", classpath,
                    "-DBURROW_JAR_PATH=$jar", "-DBURROW_DATA_DIR=${File(dir, "data")}", Launcher::class.java.name) + args,
            ).redirectErrorStream(true).start()
            runs += this
            Thread { process.inputStream.bufferedReader().forEachLine { println(it); lines += it } }
                .apply { isDaemon = true }.start()
        }

        /** Waits for a line that holds [text], passing over the lines before it. */
        fun await(text: String) {
            while (true) {
                val line = lines.poll(30, TimeUnit.SECONDS) ?: error("No line with \"$text\"")
                if (text in line) return
            }
        }

        fun send(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }
    }

    @AfterEach
    fun endRuns() = runs.forEach { run ->
        run.process.descendants().forEach { it.destroyForcibly() }
        run.process.destroyForcibly()
    }

    @Test
    fun `restarts on request and stops on a normal exit`() {
        Files.copy(stub.toPath(), jar.toPath())
        val run = Run()
        run.await("stand-in up, version none, supervised true")
        run.send("42")
        run.await("Burrow asked to be restarted")
        run.await("stand-in up")
        run.send("0")
        run.await("Burrow exited normally")
        assertEquals(0, run.process.waitFor())
    }

    @Test
    fun `backs off after crashes and gives up`() {
        jar.writeText("no jar")
        val run = Run()
        run.await("Restarting in 1s")
        run.await("No backup jar to roll back to")
        for (seconds in listOf(2, 4, 8)) run.await("Restarting in ${seconds}s")
        run.await("Giving up after 5 consecutive failures")
        assertEquals(1, run.process.waitFor())
    }

    @Test
    fun `applies a staged update and rolls back a broken one`() {
        Files.copy(stub.toPath(), File("$jar.new").toPath())
        File("$jar.new.version").writeText("1.0")
        val run = Run()
        run.await("Applied staged version 1.0")
        run.await("stand-in up, version 1.0")
        File("$jar.new").writeText("no jar")
        File("$jar.new.version").writeText("2.0")
        run.send("42")
        run.await("Applied staged version 2.0")
        run.await("consecutive failures: 2")
        run.await("Rolled back to the previous version after repeated failures")
        run.await("stand-in up, version 1.0")
    }
}
