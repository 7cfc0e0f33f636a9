package com.brinoza.burrow.launcher

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Supervising process: starts the Burrow under the bundled runtime and restarts it when it exits.
 *
 * Before every start a staged update (`ratel-burrow-all.jar.new`) is swapped in, keeping the
 * previous jar as a rollback point. After the child exits:
 * - exit code [EXIT_RESTART] → start again right away and reset the failure counter;
 * - exit code 0 or [STOP_REQUEST] file in the data dir → stop for good (no restart);
 * - any other exit code → restart after an exponential backoff capped at [MAX_BACKOFF_SECONDS],
 *   giving up after [GIVE_UP_AFTER] consecutive failures.
 *
 * Rollback: after [ROLLBACK_AFTER] consecutive failures the backup jar is restored once and the
 * failure counter resets.
 *
 * Command line:
 * - no arguments: run the supervision loop.
 * - `stop`: write a stop request into the data dir and exit — the loop then exits instead of
 *   restarting when the child ends.
 */
object Launcher {

    const val EXIT_RESTART = 42
    const val STOP_REQUEST = "stop-request"

    private const val ROLLBACK_AFTER = 2
    private const val GIVE_UP_AFTER = 5
    private const val MAX_BACKOFF_SECONDS = 30L

    /** Grace period the child gets to exit after a stop before it is ended forcibly. */
    private const val STOP_TIMEOUT_SECONDS = 30L

    private const val APP_JAR = "ratel-burrow-all.jar"
    private const val MAIN_CLASS = "com.brinoza.burrow.ApplicationKt"

    /** Set once the launcher itself is shutting down — the loop must not restart after. */
    @Volatile private var stopping = false

    /** The supervised child — set while it runs so the shutdown hook can stop it. */
    @Volatile private var child: Process? = null

    @JvmStatic
    fun main(args: Array<String>) {
        val appDir = appDir() ?: die("Cannot locate the application directory")
        val appJar = File(System.getProperty("BURROW_JAR_PATH") ?: File(appDir, APP_JAR).path)
        val dataDir = File(System.getProperty("BURROW_DATA_DIR") ?: File(appDir, "data").path)
        val stopRequest = File(dataDir, STOP_REQUEST)

        // Stopping needs no Java runtime, so it is handled before the runtime lookup.
        if (args.firstOrNull() == "stop") {
            requestStop(stopRequest)
            log("Stop requested")
            return
        }

        val javaBin = javaBinary(appDir)
            ?: die("No Java runtime found in the installation — expected it beside $appDir")

        // When the launcher itself is stopped, stop the child too: gracefully where possible
        // (see [stopChild]), forcibly once [STOP_TIMEOUT_SECONDS] have passed.
        Runtime.getRuntime().addShutdownHook(Thread {
            // stopping is set under the same lock runChild holds while starting a process. Either
            // the hook sees the new child and stops it, or runChild sees stopping and starts
            // nothing.
            val running = synchronized(childLock) { stopping = true; child } ?: return@Thread
            stopChild(running, stopRequest)
            if (running.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                log("Burrow stopped")
            } else {
                log("Burrow still running ${STOP_TIMEOUT_SECONDS}s after the stop, ending it")
                running.destroyForcibly().waitFor()
            }
        })

        log("ratel-burrow launcher: supervising ${appJar.name}")

        var crashes = 0
        var rolledBack = false
        stopRequest.delete() // a request left over from a previous run must not stop this one

        while (!stopping) {
            applyStagedJar(appJar, dataDir)
            val code = runChild(javaBin, appJar, dataDir)

            // This is checked before the stop-request file, since stopChild may itself write that
            // file during shutdown.
            if (stopping) break // the shutdown hook stopped the child on purpose
            if (stopRequest.exists()) {
                stopRequest.delete()
                log("Burrow stopped on request")
                return
            }

            when (code) {
                0 -> {
                    log("Burrow exited normally")
                    return
                }
                EXIT_RESTART -> {
                    crashes = 0
                    rolledBack = false
                    log("Burrow asked to be restarted")
                }
                else -> {
                    crashes++
                    log("Burrow exited with code $code (consecutive failures: $crashes)")
                    // The rollback happens at most once per run of failures, and only a restart
                    // request clears rolledBack. On success the counter resets and the loop
                    // restarts at once, without backoff, so the restored jar gets the full
                    // GIVE_UP_AFTER budget.
                    if (crashes >= ROLLBACK_AFTER && !rolledBack) {
                        if (restoreBackup(appJar, dataDir)) {
                            rolledBack = true
                            crashes = 0
                            continue
                        }
                    }
                    if (crashes >= GIVE_UP_AFTER) {
                        log("Giving up after $crashes consecutive failures — not restarting")
                        exitProcess(1)
                    }
                    // Delay doubles per consecutive failure, so crashes 1, 2, 3, 4 wait 1s, 2s, 4s
                    // and 8s, capped at MAX_BACKOFF_SECONDS.
                    val backoff = (1L shl (crashes - 1)).coerceAtMost(MAX_BACKOFF_SECONDS)
                    log("Restarting in ${backoff}s")
                    Thread.sleep(backoff * 1000)
                }
            }
        }
    }

    private val childLock = Any()

    /** Runs one child Burrow process and returns its exit code. */
    private fun runChild(javaBin: File, appJar: File, dataDir: File): Int {
        // The child gets the same BURROW_* property names this launcher reads, with absolute
        // paths, so it resolves the same jar and data directory.
        val command = listOf(
            javaBin.absolutePath,
            "-XX:MaxRAMPercentage=70",
            "-DBURROW_SUPERVISED=true",
            "-DBURROW_DATA_DIR=${dataDir.absolutePath}",
            "-DBURROW_JAR_PATH=${appJar.absolutePath}",
            "-cp",
            appJar.absolutePath,
            MAIN_CLASS,
        )
        return try {
            val builder = ProcessBuilder(command).directory(appJar.parentFile).inheritIO()
            // A missing os.name is treated as not Windows.
            val os = System.getProperty("os.name") ?: ""
            if (os.startsWith("Windows")) {
                // Prepend the bundled runtime's bin to PATH for the child, reusing the existing
                // key whatever its case so the environment keeps a single PATH entry.
                val env = builder.environment()
                // Windows environment names are case-insensitive, and the inherited key may be
                // spelled "Path".
                val key = env.keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
                val runtimeBin = javaBin.absoluteFile.parentFile.absolutePath
                env[key] = runtimeBin + File.pathSeparator + (env[key] ?: "")
            }
            synchronized(childLock) {
                // A stop requested while the previous child was winding down must not start another.
                if (stopping) return 0
                builder.start().also { child = it }
            }.waitFor()
        } catch (e: Exception) {
            log("Could not start the Burrow: ${e.message}")
            // A launch failure counts as an ordinary failed exit, so it goes through backoff,
            // rollback and give-up like a crash.
            5
        } finally {
            child = null
        }
    }

    /** Ask a child to exit: [Process.destroy] where the platform supports normal termination,
     * otherwise through the stop-request file. */
    private fun stopChild(running: Process, stopRequest: File) {
        // Where the platform only supports forcible termination, the stop-request file is the
        // graceful path. If writing it fails, the hook's timeout still ends the child forcibly.
        if (running.supportsNormalTermination()) {
            running.destroy()
            return
        }
        runCatching { requestStop(stopRequest) }
    }

    /** Swap a staged update jar (`<jar>.new`) into place, keeping the old one as `<jar>.backup`. */
    private fun applyStagedJar(appJar: File, dataDir: File) {
        val staged = File(appJar.path + ".new")
        if (!staged.isFile) return
        val stagedVersion = File(staged.path + ".version")
        val backup = File(appJar.path + ".backup")
        val backupVersion = File(backup.path + ".version")
        val currentVersion = File(dataDir, "current-version")
        try {
            // A backup is only made when a jar already exists. Without a current-version file, the
            // old backup version file is removed so it cannot mislabel the new backup.
            if (appJar.isFile) {
                Files.copy(appJar.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING)
                if (currentVersion.isFile) {
                    Files.copy(currentVersion.toPath(), backupVersion.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } else {
                    backupVersion.delete()
                }
            }
            // With ATOMIC_MOVE the move throws instead of falling back to copying, for example
            // across file systems. The catch then starts the existing jar.
            Files.move(staged.toPath(), appJar.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            if (stagedVersion.isFile) {
                dataDir.mkdirs()
                Files.move(stagedVersion.toPath(), currentVersion.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } else {
                // Without a staged version file, the old current-version must not label the new jar.
                currentVersion.delete()
            }
            log("Applied staged version" + (currentVersion.takeIf { it.isFile }?.let { " " + it.readText().trim() } ?: ""))
        } catch (e: Exception) {
            log("Could not apply the staged update (${e.message}) — starting the current version instead")
            // The failed staged files are removed so the next start does not retry the same
            // update.
            staged.delete(); stagedVersion.delete()
        }
    }

    /** Restore the `<jar>.backup` rollback point; returns false if there is none. */
    private fun restoreBackup(appJar: File, dataDir: File): Boolean {
        val backup = File(appJar.path + ".backup")
        if (!backup.isFile) {
            log("No backup jar to roll back to")
            return false
        }
        return try {
            // This copies rather than moves, so the backup remains in place after the rollback.
            Files.copy(backup.toPath(), appJar.toPath(), StandardCopyOption.REPLACE_EXISTING)
            val backupVersion = File(backup.path + ".version")
            val currentVersion = File(dataDir, "current-version")
            if (backupVersion.isFile) {
                Files.copy(backupVersion.toPath(), currentVersion.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                // Without a version file for the backup, the stale current-version is removed so
                // it does not name the rolled-back-from version.
                currentVersion.delete()
            }
            log("Rolled back to the previous version after repeated failures")
            true
        } catch (e: Exception) {
            log("Rollback failed: ${e.message}")
            false
        }
    }

    /** Directory the launcher was loaded from: the jar's directory, or the class directory itself. */
    private fun appDir(): File? {
        return try {
            val source = Launcher::class.java.protectionDomain?.codeSource?.location ?: return null
            val path = File(source.toURI())
            // When running from a class directory, the code source location is that directory
            // itself.
            if (path.isDirectory) path else path.parentFile
        } catch (e: Exception) {
            null
        }
    }

    /** The bundled runtime's java binary, looked up in a `runtime` directory beside the app
     * directory or one level above it. */
    private fun javaBinary(appDir: File): File? {
        val runtimeCandidates = listOf(
            File(appDir.parentFile, "runtime"),           // <installdir>/runtime next to bin/ or app/
            File(appDir.parentFile?.parentFile, "runtime"),
        )
        // These cover the Unix, Windows and macOS bundle layouts of a Java runtime.
        val relative = listOf("bin/java", "bin/java.exe", "Contents/Home/bin/java")
        for (root in runtimeCandidates) {
            for (rel in relative) {
                val candidate = File(root, rel)
                if (candidate.isFile && candidate.canExecute()) return candidate
            }
        }
        return null
    }

    private fun requestStop(stopRequest: File) {
        stopRequest.parentFile?.mkdirs()
        // The loop only checks that the file exists. The timestamp is informational.
        stopRequest.writeText(java.time.Instant.now().toString())
    }

    private fun log(message: String) {
        println("${java.time.Instant.now()} [launcher] $message")
    }

    private fun die(message: String): Nothing {
        log(message)
        exitProcess(1)
    }
}
