package com.brinoza.burrow.launcher

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlin.system.exitProcess

/**
 * Tiny watchdog entry point. It starts the real Burrow server as a child JVM, and apply/rollback
 * semantics live here rather than inside the application jar:
 *
 *  - a staged update (`ratel-burrow-all.jar.new`) is swapped in before each (re)start,
 *    keeping the previous jar as `…backup`; repeated crashes trigger a rollback to it;
 *  - an intentional self-restart (exit [EXIT_RESTART]) relaunches immediately;
 *  - other crashes back off and eventually give up, so a broken release cannot spin-crash forever.
 *
 * Paths are resolved from the installation layout and can be overridden with the `BURROW_JAR_PATH`
 * and `BURROW_DATA_DIR` system properties.
 */
object Launcher {
    const val EXIT_RESTART = 42

    private const val APP_JAR = "ratel-burrow-all.jar"
    private const val MAIN_CLASS = "com.brinoza.burrow.ApplicationKt"

    private const val ROLLBACK_AFTER = 2
    private const val GIVE_UP_AFTER = 5
    private const val MAX_BACKOFF_SECONDS = 30L

    @Volatile private var stopping = false
    @Volatile private var child: Process? = null
    private val childLock = Any()

    @JvmStatic
    fun main(args: Array<String>) {
        val appDir = appDir() ?: die("Cannot locate the application directory")
        val appJar = File(System.getProperty("BURROW_JAR_PATH") ?: File(appDir, APP_JAR).path)
        val dataDir = File(System.getProperty("BURROW_DATA_DIR") ?: File(appDir, "data").path)
        val java = javaBinary(appDir)
            ?: die("No Java runtime found in the installation — expected it beside $appDir")

        // Forward Ctrl-C / OS stop to the child. Under the lock runChild starts it with, so either the
        // hook sees the new child or runChild sees stopping and starts nothing.
        Runtime.getRuntime().addShutdownHook(Thread {
            synchronized(childLock) { stopping = true; child }?.destroy()
        })

        log("ratel-burrow launcher — supervising ${appJar.name}")
        var consecutiveCrashes = 0
        var rolledBack = false

        while (!stopping) {
            applyStagedJar(appJar, dataDir)

            val code = runChild(java, appJar, dataDir)
            // A shutdown hook destroyed the child, so its exit code is not counted as a crash.
            if (stopping) break

            when (code) {
                0 -> { log("Burrow exited normally"); return }
                EXIT_RESTART -> {
                    // An intentional restart counts as healthy, so later crashes may trigger a new
                    // rollback.
                    consecutiveCrashes = 0
                    rolledBack = false
                    log("Burrow asked to be restarted")
                }
                else -> {
                    consecutiveCrashes++
                    log("Burrow exited with code $code (consecutive failures: $consecutiveCrashes)")
                    // Only one rollback is attempted until an intentional restart clears
                    // rolledBack. Resetting the counter gives the previous version a fresh run of
                    // GIVE_UP_AFTER attempts.
                    if (consecutiveCrashes >= ROLLBACK_AFTER && !rolledBack
                        && restoreBackup(appJar, dataDir)
                    ) {
                        rolledBack = true
                        consecutiveCrashes = 0
                        // Skips the backoff. The next iteration also applies any staged jar before
                        // starting.
                        continue // retry immediately on the previous version
                    }
                    if (consecutiveCrashes >= GIVE_UP_AFTER) {
                        log("Giving up after $consecutiveCrashes consecutive failures — not restarting")
                        exitProcess(1)
                    }
                    // Doubles the wait for each consecutive failure, capped at
                    // MAX_BACKOFF_SECONDS: failures 1, 2, 3 and 4 wait 1s, 2s, 4s and 8s. The
                    // fifth failure exits before reaching this line.
                    val backoff = minOf(1L shl (consecutiveCrashes - 1), MAX_BACKOFF_SECONDS)
                    log("Restarting in ${backoff}s")
                    Thread.sleep(backoff * 1000)
                }
            }
        }
    }

    private fun runChild(java: File, appJar: File, dataDir: File): Int {
        val command = listOf(
            java.absolutePath,
            "-XX:MaxRAMPercentage=70",
            // Marks the Burrow as running under this watchdog.
            "-DBURROW_SUPERVISED=true",
            "-DBURROW_DATA_DIR=${dataDir.absolutePath}",
            "-DBURROW_JAR_PATH=${appJar.absolutePath}",
            "-cp", appJar.absolutePath,
            MAIN_CLASS,
        )
        return try {
            // Published only while the process lives, so the shutdown hook destroys nothing stale.
            val process = synchronized(childLock) {
                if (stopping) return 0
                ProcessBuilder(command).directory(appJar.parentFile).inheritIO().start().also { child = it }
            }
            process.waitFor()
        } catch (e: Exception) {
            log("Could not start the Burrow: ${e.message}")
            // A launch failure counts toward rollback and give-up like any non-zero exit.
            5 // treated as a crash
        } finally {
            child = null
        }
    }

    /** Swap a staged update in, keeping the previous jar + version as `…backup`. */
    private fun applyStagedJar(appJar: File, dataDir: File) {
        val staged = File("${appJar.path}.new")
        if (!staged.isFile) return
        val stagedVersion = File("${staged.path}.version")
        val backup = File("${appJar.path}.backup")
        val backupVersion = File("${backup.path}.version")
        val currentVersion = File(dataDir, "current-version")

        try {
            if (appJar.isFile) {
                // This is a copy, not a move, so the app jar stays present until the atomic move
                // replaces it.
                Files.copy(appJar.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING)
                if (currentVersion.isFile) {
                    Files.copy(currentVersion.toPath(), backupVersion.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } else backupVersion.delete()
            }
            Files.move(staged.toPath(), appJar.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            if (stagedVersion.isFile) {
                // The data directory may not exist yet, and the move into it would fail without
                // it.
                dataDir.mkdirs()
                Files.move(
                    stagedVersion.toPath(), currentVersion.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                )
            } else currentVersion.delete() // the old version must not label the new jar
            log("Applied staged version${if (currentVersion.isFile) " " + currentVersion.readText().trim() else ""}")
        } catch (e: Exception) {
            log("Could not apply the staged update (${e.message}) — starting the current version instead")
            // Discarding the staged files stops a bad update from being retried before every
            // restart.
            staged.delete()
            stagedVersion.delete()
        }
    }

    /** Restore `…backup` (+ its recorded version) as the current jar; true if anything changed. */
    private fun restoreBackup(appJar: File, dataDir: File): Boolean {
        val backup = File("${appJar.path}.backup")
        if (!backup.isFile) {
            log("No backup jar to roll back to")
            return false
        }
        return try {
            // This is a copy, so the backup survives for any later rollback.
            Files.copy(backup.toPath(), appJar.toPath(), StandardCopyOption.REPLACE_EXISTING)
            val backupVersion = File("${backup.path}.version")
            val currentVersion = File(dataDir, "current-version")
            if (backupVersion.isFile) {
                Files.copy(backupVersion.toPath(), currentVersion.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else currentVersion.delete()
            log("Rolled back to the previous version after repeated failures")
            true
        } catch (e: Exception) {
            log("Rollback failed: ${e.message}")
            false
        }
    }

    /** The directory that contains this jar. */
    private fun appDir(): File? = try {
        val location = Launcher::class.java.protectionDomain?.codeSource?.location
        location?.let {
            val file = File(it.toURI())
            // When running from a classes directory, the location is the directory itself rather
            // than a jar.
            if (file.isDirectory) file else file.parentFile
        }
    } catch (e: Exception) {
        null
    }

    private fun javaBinary(appDir: File): File? {
        // Checks the sibling of the app directory first, then one level higher. A null parent
        // makes File resolve "runtime" against the working directory.
        val roots = listOf(File(appDir.parentFile, "runtime"), File(appDir.parentFile?.parentFile, "runtime"))
        // Candidates cover a Unix binary, a Windows executable and a macOS bundle layout. The
        // first executable file found wins.
        val relative = listOf("bin/java", "bin/java.exe", "Contents/Home/bin/java")
        for (root in roots) for (rel in relative) {
            val candidate = File(root, rel)
            if (candidate.isFile && candidate.canExecute()) return candidate
        }
        return null
    }

    private fun log(message: String) = println("${Instant.now()} [launcher] $message")

    private fun die(message: String): Nothing {
        log(message)
        exitProcess(1)
    }
}
