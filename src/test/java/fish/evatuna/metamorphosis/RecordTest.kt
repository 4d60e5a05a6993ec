/*
 * Checks how records move between the plug-in and its Redis channel, on one TestServer shared by
 * the class. Each test has its own Recorder, which notes every receive event and whether it ran on
 * the main thread. Tests publish raw messages as another server would, or send through the plug-in
 * while a ChannelWatcher reads the channel, then wait for the expected events.
 */
package fish.evatuna.metamorphosis

import com.google.gson.Gson

import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisAsyncReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.RedisRecord

import java.util.concurrent.CopyOnWriteArrayList

import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecordTest {
    companion object {
        private val test = TestServer()

        @JvmStatic
        @AfterAll
        fun stop() = test.stop()
    }

    /** Each event as "type id key value fromLocal main-thread". */
    class Recorder : Listener {
        /**
         * Handlers run on different threads, the async one off the main thread, so the list must
         * take concurrent adds.
         */
        val events = CopyOnWriteArrayList<String>()
        private fun add(type: String, id: String, key: String, value: String, fromLocal: Boolean) =
            events.add("$type $id $key $value $fromLocal ${Thread.currentThread().name == "Server thread"}")

        @EventHandler
        fun onAsync(e: MetamorphosisAsyncReceiveEvent) = add("async", e.uniqueId, e.key, e.value, e.fromLocal)

        @EventHandler
        fun onKafka(e: KafkaReceiveEvent) = add("kafka", e.uniqueId, e.key, e.value, e.fromLocal)

        @EventHandler
        fun onSync(e: MetamorphosisReceiveEvent) = add("sync", e.uniqueId, e.key, e.value, e.fromLocal)
    }

    /**
     * JUnit makes a new instance for each test, so each test registers its own recorder, and
     * unregister stops it from counting in later tests.
     */
    private val recorder = Recorder().also { test.server.pluginManager.registerEvents(it, test.plugin) }

    @AfterEach
    fun unregister() = HandlerList.unregisterAll(recorder)

    @Test
    fun `send publishes a JSON record and delivers local keys here too`() {
        val watcher = ChannelWatcher(test)
        assertTrue(Metamorphosis.instance!!.send("Local.chat", "hi"))
        // Only the first three events are compared below, so an event fired later cannot break the
        // check.
        eventually { watcher.messages.isNotEmpty() && recorder.events.size >= 3 }
        watcher.unsubscribe()
        val record = Gson().fromJson(watcher.messages.single(), RedisRecord::class.java)
        assertTrue(record.key.matches(Regex("[0-9a-f]{32}#Local\\.chat#\\d+")), record.key)
        assertEquals("hi", record.value)
        // Local delivery gets the whole record key as its id.
        val id = record.key
        assertEquals(listOf("async $id Local.chat hi true false", "kafka $id Local.chat hi true true",
            "sync $id Local.chat hi true true"), recorder.events.take(3))
    }

    @Test
    fun `a record from another server fires the three events and records its latency`() {
        // With key "other1#greet#<nanoTime>" the events carry id other1 and key greet, unlike
        // local delivery, where the id is the whole record key.
        test.publish("""{"key":"other1#greet#${System.nanoTime()}","value":"hello"}""")
        eventually { recorder.events.size == 3 }
        assertEquals(listOf("async other1 greet hello false false", "kafka other1 greet hello false true",
            "sync other1 greet hello false true"), recorder.events)
        assertTrue(test.plugin.metrics!!.scrape().contains("metamorphosis_total{key=\"greet\""))
    }

    @Test
    fun `repeated ids, invalid keys, bad JSON and empty records are dropped and the subscription goes on`() {
        // The same record twice: only the first may fire events, since its id repeats.
        val record = """{"key":"twice#k#${System.nanoTime()}","value":"v"}"""
        test.publish(record)
        test.publish(record)
        // A key without its time part is invalid and fires nothing.
        test.publish("""{"key":"no-time#k","value":"v"}""")
        test.publish("not json")
        test.publish("")
        test.publish("""{"value":"v"}""")
        // Redis delivers a channel's messages in the order published, so when this last record's
        // sync event appears the earlier messages have already arrived.
        test.publish("""{"key":"after#k#${System.nanoTime()}","value":"v"}""")
        eventually { recorder.events.any { it.startsWith("sync after ") } }
        assertEquals(listOf("twice", "after"), recorder.events.filter { it.startsWith("sync") }.map { it.split(" ")[1] })
        assertTrue(test.log.contains("WARNING Received Redis message but was unable to read json."))
    }
}
