/*
 * A MetamorphosisException subtype adding nothing beyond the message it passes up.
 */
package fish.evatuna.metamorphosis

class InvalidKeyException(message: String) : MetamorphosisException(message)
