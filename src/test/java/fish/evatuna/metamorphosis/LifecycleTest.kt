/*
 * Each test starts its own TestServer to check what enabling and disabling the plug-in do: the
 * written config, the meta executor, the metrics served on port 9100 and lookup of the instance,
 * and on stop the publishing of queued records and the release of that port.
 */
package fish.evatuna.metamorphosis

import java.io.File
import java.net.ServerSocket
import java.net.URL

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LifecycleTest {
    @Test
    fun `start writes and reads config, binds meta, serves metrics and is found by name`() {
        val test = TestServer()
        try {
            // Subscribing at all needs redis.port and redis.password from the written file.
            assertTrue(File(test.folder, "plugins/Metamorphosis/config.yml").isFile)
            assertSame(test.plugin, test.plugin.getCommand("meta")!!.executor)
            assertTrue(URL("http://localhost:9100/metrics").readText().contains("metamorphosis_latency_bucket_seconds_count{server=\"default_server\""))
            assertSame(test.plugin, Metamorphosis.instance)
            Metamorphosis.INSTANCE = null
            assertSame(test.plugin, Metamorphosis.instance)
        } finally {
            // Stopping in finally frees port 9100 even when an assertion fails, so the next test's
            // server can bind it.
            test.stop()
        }
    }

    @Test
    fun `stop publishes what is queued, unsubscribes and frees the exporter port`() {
        val test = TestServer()
        val watcher = ChannelWatcher(test)
        repeat(50) { test.plugin.send("queued", "record $it") }
        test.stop()
        eventually { watcher.messages.size == 50 }
        assertTrue(test.log.any { it.contains("has unsubscribed from channel") })
        // Binding 9100 throws unless the exporter has closed its socket.
        ServerSocket(9100).close()
        watcher.unsubscribe()
        assertEquals(50, watcher.messages.size)
    }
}
