package fish.evatuna.metamorphosis.redis

/**
 * The JSON record on the Redis channel. key is "id#key#time", as KeyUtil.createKey makes it.
 */
data class RedisRecord(val key: String, val value: String)
