/*
 * Adds two jobs that only 001's launcher passes: ending the launcher process also ends its Burrow
 * child, and a stop request left over from an earlier run is cleared at start, while a second
 * launcher started with "stop" ends the running one.
 */
package com.brinoza.burrow.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** 001's own jobs, beside the shared ones in [LauncherJobs]. */
class LauncherTest : LauncherJobs() {

    @Test
    fun `stopping the launcher ends the Burrow`() {
        Files.copy(stub.toPath(), jar.toPath())
        val run = Run()
        run.await("stand-in up")
        // The children are collected while the launcher is still up, so they can be waited on
        // after it ends.
        val burrow = run.process.descendants().toList()
        run.process.toHandle().destroy() // Process.destroy() would close the output read here
        run.await("Burrow stopped")
        assertTrue(burrow.isNotEmpty())
        burrow.forEach { it.onExit().get(10, TimeUnit.SECONDS) }
    }

    @Test
    fun `the stop command ends a running launcher, a stale request does not`() {
        val stopRequest = File(dir, "data/${Launcher.STOP_REQUEST}")
        stopRequest.parentFile.mkdirs()
        stopRequest.writeText("left from before")
        Files.copy(stub.toPath(), jar.toPath())
        val run = Run()
        run.await("stand-in up")
        // The stale request must already be gone by the time the Burrow reports it is up.
        assertFalse(stopRequest.exists())
        val stop = Run("stop")
        stop.await("Stop requested")
        // The stop run ends by itself with code 0, and the first launcher then stops too.
        assertEquals(0, stop.process.waitFor())
        run.await("Burrow stopped on request")
        assertEquals(0, run.process.waitFor())
    }
}
