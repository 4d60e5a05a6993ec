/*
 * Listens on a configured Redis pub/sub channel and turns each incoming JSON record into plugin
 * events. run opens a JedisPooled connection and blocks inside subscribe, which hands every
 * message to MetamorphosisPubSubListener. shutdown unsubscribes, which lets that blocking call
 * return, then closes the pool and counts down the shared latch. The listener shares sentMessages
 * with addLocalKeyToSkip, so ids registered there are dropped when they come back over Redis. Its
 * own receivedMessages set flags repeated ids.
 */
package fish.evatuna.metamorphosis.redis.consumer

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import fish.evatuna.metamorphosis.AlreadyReceivedKeyException
import fish.evatuna.metamorphosis.InvalidKeyException
import fish.evatuna.metamorphosis.Metamorphosis
import fish.evatuna.metamorphosis.RedisConfig
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.KeyUtil
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.RedisRecord
import fish.evatuna.metamorphosis.util.LRUHashSet
import fish.evatuna.metamorphosis.util.Logger

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.commons.pool2.impl.GenericObjectPoolConfig
import org.bukkit.Bukkit

import redis.clients.jedis.JedisPooled
import redis.clients.jedis.JedisPubSub

class SubscriberRunnable(
    private val pl: Metamorphosis,
    private val shutdownLatch: CountDownLatch,
    private val config: RedisConfig): Runnable {

    private var closed = AtomicBoolean(false)

    // Keys published locally that this subscriber should skip when they come back over Redis.
    private val sentMessages = LRUHashSet<String>()
    private var pool: JedisPooled? = null
    private var pubsub: JedisPubSub? = null

    override fun run() {
        // Connects with a 2000 ms timeout and the configured password. The pool is kept in a field
        // so shutdown can close it from another thread.
        pool = JedisPooled(GenericObjectPoolConfig(), config.ip, config.port, 2000, config.password)

        val pubsub = MetamorphosisPubSubListener(pl, config, sentMessages)
        // Stored before subscribing because subscribe blocks this thread until unsubscribe is
        // called, and shutdown needs this reference to end it.
        this.pubsub = pubsub

        pool!!.subscribe(pubsub, config.channel)
    }

    /**
     * Keys added here are compared with the id part of each incoming record key, so the listener
     * returns early for records this server registered.
     */
    @Synchronized
    fun addLocalKeyToSkip(key: String) {
        sentMessages.add(key)
    }

    /**
     * Called from outside run, which stays blocked in subscribe. Errors while unsubscribing or
     * closing are ignored. The latch is counted down in finally, so anyone waiting on
     * shutdownLatch is released even when closing fails.
     */
    fun shutdown() {
        try {
            closed.set(true)
            pubsub?.unsubscribe()
            pool?.close()
        } catch (_: Exception) { }
        finally { shutdownLatch.countDown() }

    }

    /**
     * Jedis calls these callbacks on the thread that called subscribe. receivedMessages belongs to
     * this listener alone, while sentMessages is the set shared with the outer runnable.
     */
    class MetamorphosisPubSubListener(
        private val pl: Metamorphosis,
        private val config: RedisConfig,
        private val sentMessages: LRUHashSet<String>): JedisPubSub() {

        private val receivedMessages = LRUHashSet<String>()
        private val gson = Gson()

        override fun onMessage(channel: String, message: String) {
            // Messages from any other channel are ignored.
            if (config.channel != channel)
                return

            // Bad JSON, empty records, invalid keys, bad numbers and duplicates are caught here, so
            // one bad record does not end the subscribe loop.
            try {
                val record: RedisRecord = gson.fromJson(message, RedisRecord::class.java)

                // The record key carries three parts: an id used for de-duplication, the key
                // passed on to events, and a creation time that is compared against
                // System.nanoTime below.
                val (id, key, keyCreationTime) = KeyUtil.extractKey(record.key)
                val value = record.value

                // Record latency for metrics
                pl.metrics?.recordLatency(key, System.nanoTime() - keyCreationTime)

                // Latency is recorded before these checks, so duplicates and skipped local records
                // are measured too. A repeated id throws so that the catch below prints it, and
                // the record fires no events.
                if (receivedMessages.has(id)) {
                    throw AlreadyReceivedKeyException("Consumer has received a duplicate record key: ${record.key}")
                }

                // Ids registered through addLocalKeyToSkip end here and are never added to
                // receivedMessages.
                if (sentMessages.has(id))
                    return

                // An id is marked as received only once it is known to be new and not local.
                receivedMessages.add(id)

                // The async event fires directly on the subscriber thread.
                pl.server.pluginManager.callEvent(MetamorphosisAsyncReceiveEvent(id, key, value))

                // Bukkit sync events must be called on the main server thread, so they are queued
                // with runTask. KafkaReceiveEvent fires before MetamorphosisReceiveEvent.
                Bukkit.getScheduler().runTask(pl, Runnable {
                    pl.server.pluginManager.callEvent(KafkaReceiveEvent(id, key, value))
                    pl.server.pluginManager.callEvent(MetamorphosisReceiveEvent(id, key, value))
                })

            } catch (e: JsonSyntaxException) {
                // The message is dropped and the subscription keeps running.
                Logger.warn("Received Redis message but was unable to read json.")
                e.printStackTrace()
            } catch (_: InvalidKeyException) {
                // Key format is invalid, skip silently
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                // Gson gives null for an empty or "null" message, and leaves a missing key or value null.
                e.printStackTrace()
            } catch (e: AlreadyReceivedKeyException) {
                e.printStackTrace()
            }
        }

        override fun onSubscribe(channel: String, subscribedChannels: Int) {
            Logger.info("Metamorphosis has subscribed to channel $channel. Total subscribed channels: $subscribedChannels")
        }

        override fun onUnsubscribe(channel: String, subscribedChannels: Int) {
            Logger.info("Metamorphosis has unsubscribed from channel $channel. Total subscribed channels: $subscribedChannels")
        }

        /**
         * run only subscribes to a plain channel, so the pattern callbacks do nothing.
         */
        override fun onPSubscribe(pattern: String, subscribedChannels: Int) {}
        override fun onPUnsubscribe(pattern: String, subscribedChannels: Int) {
        }

        override fun onPMessage(pattern: String, channel: String, message: String) {
        }
    }

}
