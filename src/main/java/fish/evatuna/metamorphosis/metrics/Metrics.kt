/*
 * Publishes latency metrics for one server to Prometheus. Construction starts an HTTP server on
 * the given port that serves this registry. recordLatency feeds per-key timers and counters plus
 * one server-wide timer, and destroy closes the server.
 */
package fish.evatuna.metamorphosis.metrics

import io.micrometer.core.instrument.Timer
import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry
import io.prometheus.client.exporter.HTTPServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

class Metrics(val server: String, port: Int) {

    private val prometheusRegistry = PrometheusMeterRegistry(PrometheusConfig.DEFAULT)

    private var httpServer: HTTPServer? = null

    /**
     * Shared by all keys, so its 50/95/97/99th percentiles cover every latency recorded on this
     * server.
     */
    private val totalLatencyBucket: Timer =
        Timer.builder("metamorphosis.latency.bucket")
            .description("Metamorphosis - Time it took from origin server to destination server.")
            .publishPercentiles(0.5, 0.95, 0.97, 0.99)
            .tags("server", server)
            .register(prometheusRegistry)

    init {
        httpServer = HTTPServer(
            InetSocketAddress(port), prometheusRegistry.prometheusRegistry, true
        )
    }

    fun destroy() {
        httpServer?.close()
    }

    fun recordLatency(key: String, latency: Long) {
        // Values are nanoseconds; Micrometer reuses the meter for an identical name and tags, so
        // each key keeps one series.
        prometheusRegistry.timer("metamorphosis.latency", "server", server, "key", key).record(latency, TimeUnit.NANOSECONDS)
        totalLatencyBucket.record(latency, TimeUnit.NANOSECONDS)
        prometheusRegistry.counter("metamorphosis.total", "server", server, "key", key).increment()
    }

    fun scrape(): String = prometheusRegistry.scrape()
}
