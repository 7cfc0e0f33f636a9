package com.brinoza.burrow.launcher

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** 002's own jobs, beside the shared ones in [LauncherJobs]. */
class LauncherTest : LauncherJobs() {

    @Test
    fun `stopping the launcher ends the Burrow`() {
        Files.copy(stub.toPath(), jar.toPath())
        val run = Run()
        run.await("stand-in up")
        val burrow = run.process.descendants().toList()
        run.process.toHandle().destroy() // Process.destroy() would close the output read here
        assertTrue(burrow.isNotEmpty())
        burrow.forEach { it.onExit().get(10, TimeUnit.SECONDS) }
    }
}
