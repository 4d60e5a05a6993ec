package fish.evatuna.metamorphosis

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord

import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.junit.jupiter.api.Assertions.assertTrue

import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPubSub

fun eventually(check: () -> Boolean) {
    val deadline = System.nanoTime() + 5_000_000_000
    while (!check()) {
        assertTrue(System.nanoTime() < deadline, "timed out")
        Thread.sleep(20)
    }
}

/**
 * The stand-in server in a new folder, with the plug-in from the test classpath enabled and subscribed.
 * log keeps what the plug-in logs.
 */
class TestServer {
    val folder: File = Files.createTempDirectory("server").toFile()
    val server = Server(File(folder, "plugins"))
    val plugin = server.pluginManager.loadPlugin(Metamorphosis::class.java.classLoader) as Metamorphosis
    val log = CopyOnWriteArrayList<String>()
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) {
            log.add("${record.level} ${record.message}")
        }
        override fun flush() {}
        override fun close() {}
    }

    init {
        plugin.logger.addHandler(handler)
        server.enablePlugins()
        try {
            eventually { log.any { it.contains("has subscribed to channel") } }
        } catch (e: Throwable) {
            // Frees the exporter port, so the next test class can still start its server.
            stop()
            throw e
        }
    }

    /** Publishes on the plug-in's channel as another server would. */
    fun publish(message: String) = redis().use { it.publish(plugin.metamorphosisConfig!!.redisConfig.channel, message) }

    fun redis() = Jedis("localhost", 6379).apply { auth(plugin.metamorphosisConfig!!.redisConfig.password) }

    fun stop() {
        server.shutdown()
        plugin.logger.removeHandler(handler)
    }
}

/** Keeps what is published on the plug-in's channel. */
class ChannelWatcher(test: TestServer) : JedisPubSub() {
    val messages = CopyOnWriteArrayList<String>()

    init {
        Thread { test.redis().subscribe(this, test.plugin.metamorphosisConfig!!.redisConfig.channel) }.start()
        eventually { isSubscribed }
    }

    override fun onMessage(channel: String, message: String) {
        messages.add(message)
    }
}

class Sender(private val op: Boolean) : CommandSender {
    val messages = CopyOnWriteArrayList<String>()
    override fun isOp() = op
    override fun sendMessage(message: String) {
        messages.add(message)
    }
}
