/*
 * Builds and parses keys shaped id#key#nanoTime, where id is a random UUID with its dashes
 * removed.
 */
package fish.evatuna.metamorphosis.redis

import fish.evatuna.metamorphosis.InvalidKeyException
import java.util.UUID

object KeyUtil {
    fun extractKey(raw: String): Triple<String, String, Long> {
        val keys = raw.split("#")
        // Exactly three parts are required, so a key containing # is rejected; "ab#foo#42" gives
        // ("ab", "foo", 42).
        if (keys.size != 3) throw InvalidKeyException("Consumer has received a record with invalid key: $raw")
        val moduleIdentifier = keys[0]
        val keyCreationTime = keys[keys.size - 1].toLong()
        val key = raw.removePrefix("$moduleIdentifier#").removeSuffix("#$keyCreationTime")
        return Triple(moduleIdentifier, key, keyCreationTime)
    }

    fun createKey(key: String) = "${UUID.randomUUID().toString().replace("-", "")}#${key}#${System.nanoTime()}"
}
