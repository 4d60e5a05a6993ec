package fish.evatuna.metamorphosis.redis

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

/**
 * Event that will be invoked by Metamorphosis.
 *
 * It contains the following:
 *
 * uniqueId:      unique identifier that was given when the data was sent
 *
 * key:           key that was given when the data was sent
 *
 * value:         value that was sent
 *
 * fromLocal:     whether the data came from the local server or not.
 */
class MetamorphosisAsyncReceiveEvent(val uniqueId: String, val key: String, val value: String, val fromLocal: Boolean = false): Event(true) {
    /**
     * Event(true) makes this async. Bukkit rejects firing it from the main thread.
     */
    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        @JvmStatic
        private val HANDLERS = HandlerList()
        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS
    }
}
