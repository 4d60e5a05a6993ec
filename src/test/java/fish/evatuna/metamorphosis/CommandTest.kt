/*
 * Drives the meta command on one TestServer shared by the class. meta dispatches a line for a
 * Sender, op unless told otherwise, and returns that sender so its replies can be read. metaTest
 * also waits until the plug-in logs the sync receipt of the sample record, so the round trip
 * through Redis is over before a test reads the log or the metrics.
 */
package fish.evatuna.metamorphosis

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandTest {
    companion object {
        private val test = TestServer()

        @JvmStatic
        @AfterAll
        fun stop() = test.stop()
    }

    /**
     * Dispatch waits for the command to finish on the main thread, so replies sent while it runs
     * are already here when this returns.
     */
    private fun meta(args: String, op: Boolean = true) = Sender(op).also { test.server.dispatchCommand(it, "meta $args") }

    private fun metaTest(): Sender {
        val sender = meta("test")
        eventually { test.log.any { it.contains("[Sync] Message received (Sample Key") } }
        return sender
    }

    @Test
    fun `meta shows usage to ops only`() {
        assertEquals(2, meta("").messages.size)
        assertTrue(meta("", op = false).messages.isEmpty())
        assertTrue(meta("test", op = false).messages.isEmpty())
    }

    @Test
    fun `meta test sends a record that comes back through Redis`() {
        assertEquals(listOf("Sending", "Send Success: true"), metaTest().messages)
        assertTrue(test.log.any { it.matches(Regex("INFO Metamorphosis \\[ASync] Message received \\(Sample Key \\d+, Sample Value \\d+\\) took [\\d.]+ms")) })
    }

    @Test
    fun `meta stat shows the latency of the test record`() {
        metaTest()
        val stat = meta("stat").messages.single()
        assertTrue(stat.contains("metamorphosis_latency_seconds_count{key=\"Sample Key"))
        assertTrue(stat.contains(", metamorphosis_total{key=\"Sample Key"))
    }
}
