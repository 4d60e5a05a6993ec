/*
 * Declares a MetamorphosisException subtype that only passes its message up.
 */
package fish.evatuna.metamorphosis

class AlreadyReceivedKeyException(message: String) : MetamorphosisException(message)
