/*
 * Runs the plugin: on enable it reads config.yml, creates Metrics, and starts a Redis subscriber
 * and a Redis publisher, each on its own thread. send() enqueues a key/value pair on a queue that
 * the publisher is given, after handing the key to the subscriber's addLocalKeyToSkip. Both
 * runnables share a two-count latch that onDisable waits on before destroying metrics. The op-only
 * /meta command either times a random test message through the receive events with a TestListener,
 * or prints the metamorphosis lines of the metrics scrape.
 */
package fish.evatuna.metamorphosis

import fish.evatuna.metamorphosis.metrics.Metrics
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.consumer.SubscriberRunnable
import fish.evatuna.metamorphosis.redis.publisher.PublisherRunnable
import fish.evatuna.metamorphosis.util.Logger

import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

class Metamorphosis : JavaPlugin(), CommandExecutor {

    companion object {
        /**
         * Set by onEnable; the instance getter replaces it only when it is null or disabled, and
         * nothing here clears it.
         */
        var INSTANCE: Metamorphosis? = null

        // Returns the cached instance while it is enabled, otherwise looks the plugin up again
        val instance: Metamorphosis?
            get() {
                if (INSTANCE != null && INSTANCE!!.isEnabled) return INSTANCE
                val pl = Bukkit.getPluginManager().getPlugin("Metamorphosis")
                if (pl is Metamorphosis) {
                    INSTANCE = pl
                }
                return INSTANCE
            }
    }
    /**
     * LinkedBlockingQueue created without a capacity is bounded at Integer.MAX_VALUE, so the offer
     * in send fails only once that many pairs are waiting.
     */
    private var producerQueue: BlockingQueue<Pair<String, String>> = LinkedBlockingQueue()

    private var consumer: SubscriberRunnable? = null
    private var producer: PublisherRunnable? = null
    /**
     * One count for each runnable; both receive this latch, and onDisable counts down itself for
     * any runnable that was never created.
     */
    private val shutdownLatch = CountDownLatch(2)
    var metamorphosisConfig: MetamorphosisConfig? = null
        private set
    var metrics: Metrics? = null

    override fun onEnable() {
        INSTANCE = this
        Logger.setLogger(this.logger)
        Logger.info("Metamorphosis is being enabled...")

        // saveDefaultConfig writes config.yml only when it is absent; loading must come before
        // Metrics and the runnables, because they dereference metamorphosisConfig with !!.
        saveDefaultConfig()
        loadFromConfig(this.config)
        metrics = Metrics(
            metamorphosisConfig!!.prometheusConfig.server,
            metamorphosisConfig!!.prometheusConfig.port
        )
        consumer = SubscriberRunnable(this, shutdownLatch, metamorphosisConfig!!.redisConfig)
        producer = PublisherRunnable(this, producerQueue, shutdownLatch, metamorphosisConfig!!.redisConfig)
        // Plain threads rather than Bukkit scheduler tasks, so they run outside the server tick.
        Thread(consumer).start()
        Thread(producer).start()
        // getCommand returns null when "meta" is not declared, and !! then throws after both
        // threads have already started.
        val command = getCommand("meta")!!
        command.executor = this
        Logger.info("Metamorphosis has been enabled.")
    }

    /**
     * Missing keys fall back: ip "localhost", channel "MC", empty password and bot, port and
     * chat_id 0, prometheus port 9100, debug false.
     */
    private fun loadFromConfig(fc: FileConfiguration) {
        val redisConfig = RedisConfig(
            fc.getString("redis.ip") ?: "localhost",
            fc.getInt("redis.port"),
            fc.getString("redis.channel")?: "MC",
            fc.getString("redis.password")?: ""
        )
        val telegramConfig = TelegramConfig(
            fc.getString("telegram.bot")?: "",
            fc.getLong("telegram.chat_id"),
            fc.getStringList("telegram.alert_users")
        )
        val prometheusConfig = PrometheusConfig(
            fc.getString("prometheus.server")?: "default_server",
            fc.getInt("prometheus.port", 9100)
        )

        this.metamorphosisConfig = MetamorphosisConfig(
            redisConfig,
            telegramConfig,
            prometheusConfig,
            fc.getBoolean("debug")
        )
    }

    override fun onDisable() {
        // Both are asked to stop before waiting, so neither shutdown waits on the other. The await
        // has no timeout and blocks until both count down; one that onEnable never made counts here.
        producer?.shutdown() ?: shutdownLatch.countDown()
        consumer?.shutdown() ?: shutdownLatch.countDown()
        try {
            shutdownLatch.await()
        } catch (e: Exception) {
            //do nothing
        }
        // Reached only after the latch is released, because the await has no timeout.
        metrics?.destroy()
    }

    /**
     * The key goes to the subscriber before the pair is queued, so the subscriber has it before
     * the publisher can take the pair; the result is the queue offer's result.
     */
    fun send(key: String, value: String): Boolean {
        if (consumer != null) {
            consumer!!.addLocalKeyToSkip(key)
        }
        return producerQueue.offer(Pair(key, value))
    }

    class TestListener(
        private val senderUUID: UUID?,
        private val testKey: String,
        private val testValue: String
    ) : Listener {
        private var timestamp: Long = 0
        /**
         * Two counts, one for the sync event and one for the async event of the same message.
         */
        val latch = CountDownLatch(2)
        /**
         * Must run after registration and before send; both handlers measure from this nanoTime.
         */
        fun setTimestamp() {
            timestamp = System.nanoTime()
        }

        @EventHandler
        fun onKafkaMessage(e: MetamorphosisReceiveEvent) {
            if (e.key == testKey && e.value == testValue) {
                val ns = System.nanoTime() - timestamp
                // For example, 1,234,567 ns gives 1.234567 ms, formatted as "1.235" with the
                // default locale's decimal separator.
                val ms = String.format("%.3f", ns / 1E6)
                Logger.info("Metamorphosis [Sync] Message received (" + e.key + ", " + e.value + ") took " + ms + "ms")
                Bukkit.getOnlinePlayers().filter { senderUUID == it.uniqueId }.forEach {
                    it.sendMessage("Metamorphosis [Sync] Message received (" + e.key + ", " + e.value + ") took " + ms + "ms")
                }
                latch.countDown()
                // Runs 5 * 20 = 100 ticks later, which is 5 seconds at 20 ticks per second, then
                // waits up to one more second for the async count before removing every handler of
                // this listener.
                object : BukkitRunnable() {
                    override fun run() {
                        latch.await(1, TimeUnit.SECONDS)
                        HandlerList.unregisterAll(this@TestListener)
                    }
                }.runTaskLater(instance!!, 5 * 20)
            }
        }

        @EventHandler
        fun onAsyncKafkaMessage(e: MetamorphosisAsyncReceiveEvent) {
            if (e.key == testKey && e.value == testValue) {
                val ns = System.nanoTime() - timestamp
                val ms = String.format("%.3f", ns / 1E6)
                Logger.info("Metamorphosis [ASync] Message received (" + e.key + ", " + e.value + ") took " + ms + "ms")
                // Player messages are moved onto the main server thread with runTask; only the log
                // line is written from the calling thread.
                object : BukkitRunnable() {
                    override fun run() {
                        Bukkit.getOnlinePlayers().filter { senderUUID == it.uniqueId }.forEach {
                            it.sendMessage("Metamorphosis [ASync] Message received (" + e.key + ", " + e.value + ") took " + ms + "ms")
                        }
                    }
                }.runTask(instance!!)
                // This handler never unregisters; removal is scheduled only by the sync handler.
                latch.countDown()
            }
        }

    }

    override fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<out String>): Boolean {
        // Non-op senders get no output, and true still suppresses Bukkit's usage message.
        if (!sender.isOp) return true
        // Prints usage; because no branch handles two or more arguments, those are ignored
        // silently.
        if (args.isEmpty()) {
            sender.sendMessage("/meta test - sends test message and turn on test listener for that message")
            sender.sendMessage("/meta stat - shows statistics")
        }
        if (args.size == 1) {
            if (args[0] == "test") {
                sender.sendMessage("Sending")
                // nextInt(1000) yields 0 to 999, e.g. "Sample Key 42".
                val key = "Sample Key " + kotlin.random.Random.nextInt(1000)
                val value = "Sample Value " + kotlin.random.Random.nextInt(1000)
                // A console sender gives a null UUID, so no online player matches and the results
                // only go to the log.
                val listener = TestListener((sender as? Player)?.uniqueId, key, value)
                server.pluginManager.registerEvents(listener, this)
                listener.setTimestamp()
                val success = send(key, value)
                if (success) {
                    sender.sendMessage("Send Success: " + success)
                } else {
                    sender.sendMessage("Send Failed")
                }


            } else if (args[0] == "stat") {
                // The scrape text is split into lines, only lines containing "metamorphosis" are
                // kept, and they are joined with ", "; without metrics the message is null.
                sender.sendMessage(metrics?.scrape()?.split("\n")?.filter { it.contains("metamorphosis") }?.joinToString(", "))
            }
        }
        return true
    }
}
