/*
 * Groups the three config sections and the debug flag that loadFromConfig builds; toString prints
 * only the Redis part.
 */
package fish.evatuna.metamorphosis

data class MetamorphosisConfig (
    val redisConfig: RedisConfig,
    val telegramConfig: TelegramConfig,
    val prometheusConfig: PrometheusConfig,
    val debug: Boolean
) {
    override fun toString(): String {
        return "redisConfig: $redisConfig"
    }
}
