/*
 * Stand-in for the Burrow server, which can't be had here. It does only what lets the launcher's
 * jobs run, as the launcher expects of its child; it is not the real server.
 */
package com.brinoza.burrow

import java.io.File
import kotlin.system.exitProcess

/**
 * Prints that it is up, with the version the launcher recorded in `<BURROW_DATA_DIR>/current-version`
 * and the value of `BURROW_SUPERVISED`. Then:
 * - a number typed as a line on standard input makes it exit with that code (0 a normal exit,
 *   42 a restart request, anything else a crash); the end of the input changes nothing;
 * - it exits 0 once `<BURROW_DATA_DIR>/stop-request` exists.
 *
 * SIGTERM ends it as it ends any JVM.
 */
fun main() {
    val dataDir = File(System.getProperty("BURROW_DATA_DIR") ?: "data")
    val version = File(dataDir, "current-version").takeIf { it.isFile }?.readText()?.trim() ?: "none"
    println("Burrow stand-in up, version $version, supervised ${System.getProperty("BURROW_SUPERVISED")}")

    Thread {
        generateSequence(::readLine).forEach { line -> line.trim().toIntOrNull()?.let { exitProcess(it) } }
    }.apply { isDaemon = true }.start()

    val stopRequest = File(dataDir, "stop-request")
    while (!stopRequest.exists()) Thread.sleep(200)
    exitProcess(0)
}
