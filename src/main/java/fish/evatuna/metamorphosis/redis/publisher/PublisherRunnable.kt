/*
 * Publishes queued key/value pairs to a Redis channel as JSON RedisRecords from the thread that
 * runs it. run polls the shared queue once a second, wraps each key with KeyUtil.createKey and
 * publishes it. Pairs whose key starts with "local." are also fired as local events before
 * publishing. shutdown only raises a flag: the loop notices it after the current poll, drains what
 * is left, then closes the pool and counts down the shared latch.
 */
package fish.evatuna.metamorphosis.redis.publisher

import com.google.gson.Gson

import fish.evatuna.metamorphosis.Metamorphosis
import fish.evatuna.metamorphosis.RedisConfig
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.KeyUtil
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.RedisRecord
import fish.evatuna.metamorphosis.util.Logger

import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.commons.pool2.impl.GenericObjectPoolConfig
import org.bukkit.Bukkit

import redis.clients.jedis.JedisPooled

class PublisherRunnable(
    private val meta: Metamorphosis,
    private val queue: BlockingQueue<Pair<String, String>>,
    private val shutdownLatch: CountDownLatch,
    private val config: RedisConfig): Runnable {

    /**
     * This flag is set by shutdown from another thread and read after every poll.
     */
    private var isClosed = AtomicBoolean(false)

    private var pool: JedisPooled? = null
    private val gson = Gson()

    override fun run() {

        pool = JedisPooled(GenericObjectPoolConfig(), config.ip, config.port, 2000, config.password)
        Logger.info("Producer started")

        try {
            while (true) {
                try {
                    while (true) {
                        // The poll waits at most one second, so a shutdown request is noticed
                        // within about a second even when the queue is empty.
                        val event = queue.poll(1L, TimeUnit.SECONDS)
                        if (event != null) {
                            val recordKey = KeyUtil.createKey(event.first)
                            // The match ignores case, so "LOCAL.x" matches too. Local pairs fire
                            // events on this server and are still published.
                            if (event.first.startsWith("local.", true))
                                sendLocal(recordKey, event.first, event.second)
                            send(recordKey, event.second)
                        }
                        if (isClosed.get()) {
                            drainQueue()
                            // This is thrown on purpose to leave both loops. The inner catch
                            // rethrows it to the outer one, which logs and falls into finally.
                            throw InterruptedException("Producer is closing")
                        }
                    }
                } catch (_: InterruptedException) {
                    throw InterruptedException("Producer is closing")

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (_: InterruptedException) {
            // This is also reached if the thread is interrupted during poll, and in that case the
            // queue is not drained.
            Logger.info("Server is closing... (Producer)")

        } catch (_: Exception) {

        } finally {
            try {
                pool?.close()
            } catch (_: Exception) { }

            // The latch is counted down however the loop ends, so anyone waiting on shutdownLatch
            // is not left blocked.
            shutdownLatch.countDown()
        }
    }

    private fun send(key: String, value: String) {
        if (pool == null) {
            // This is only reached if run has not created the pool yet. It uses default pool
            // settings, with no timeout argument and no password.
            pool = JedisPooled(config.ip, config.port)
        }

        // The subscriber splits this record key back into id, key and creation time with
        // KeyUtil.extractKey.
        pool?.publish(config.channel, gson.toJson(RedisRecord(key, value)))
    }

    /**
     * id is the full key from KeyUtil.createKey, and key is the original queue key. Each event
     * gets true as its last argument, which the subscriber never passes.
     */
    private fun sendLocal(id: String, key: String, value: String) {
        meta.server.pluginManager.callEvent(MetamorphosisAsyncReceiveEvent(id, key, value, true))

        Bukkit.getScheduler().runTask(meta, Runnable {
            meta.server.pluginManager.callEvent(KafkaReceiveEvent(id, key, value, true))
            meta.server.pluginManager.callEvent(MetamorphosisReceiveEvent(id, key, value, true))
        })
    }

    /**
     * Runs on the publisher thread after shutdown. Pairs added after the queue looks empty are not
     * sent.
     */
    private fun drainQueue() {
        while (!queue.isEmpty()) {
            val event = queue.poll()
            val recordKey = KeyUtil.createKey(event.first)
            if (event.first.startsWith("local.", true))
                sendLocal(recordKey, event.first, event.second)
            send(recordKey, event.second)
        }
        Logger.info("Redis Publisher has drained everything in the queue and is now closing.")
    }

    /**
     * Returns at once; completion is signalled through shutdownLatch.
     */
    fun shutdown() {
        isClosed.set(true)
    }
}
