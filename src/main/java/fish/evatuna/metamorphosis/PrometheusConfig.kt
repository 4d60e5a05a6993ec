/*
 * Prometheus server name and port, defaulting in loadFromConfig to "default_server" and 9100.
 */
package fish.evatuna.metamorphosis

data class PrometheusConfig (
    val server: String,
    val port: Int
    ) {
    override fun toString(): String {
        return "server: $server, port: $port"
    }
}
