/*
 * Sealed base for plugin exceptions, each carrying only a message string.
 */
package fish.evatuna.metamorphosis

sealed class MetamorphosisException(message: String): Exception(message)
