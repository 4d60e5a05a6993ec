/*
 * Bukkit event carrying a unique id, key, value and a flag for local origin, registered through
 * one shared static handler list.
 */
package fish.evatuna.metamorphosis.kafka

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

@Deprecated("This class has been deprecated due to migration from Kafka to Redis. Use MetamorphosisReceiveEvent")
class KafkaReceiveEvent(val uniqueId: String, val key: String, val value: String, val fromLocal: Boolean = false): Event() {
    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        @JvmStatic
        private val HANDLERS = HandlerList()
        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS
    }
}
