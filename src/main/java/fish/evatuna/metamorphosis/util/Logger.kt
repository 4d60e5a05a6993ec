package fish.evatuna.metamorphosis.util

/**
 * Writes to the plugin's logger once Metamorphosis.onEnable has set it.
 */
object Logger {
    private var logger: java.util.logging.Logger? = null

    fun setLogger(logger: java.util.logging.Logger) {
        this.logger = logger
    }

    fun info(message: String) {
        logger?.info(message)
    }

    fun warn(message: String) {
        logger?.warning(message)
    }
}
