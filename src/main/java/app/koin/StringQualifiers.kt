/*
 * Builds thirteen Koin string qualifiers, each holding its own property's name as text, so several
 * values of one type can be registered and looked up apart.
 */
package app.koin

import org.koin.core.qualifier.named

/** Names of the string values registered in the dependency container. */
object StringQualifiers {
    /**
     * Koin matches qualifiers by their text, so a named("stringKeyA") built elsewhere finds the
     * same definition as this one.
     */
    val stringKeyA = named("stringKeyA")
    val stringKeyB = named("stringKeyB")
    val stringKeyC = named("stringKeyC")
    val stringKeyD = named("stringKeyD")
    val stringKeyE = named("stringKeyE")
    val stringKeyF = named("stringKeyF")
    val stringKeyG = named("stringKeyG")
    val stringKeyH = named("stringKeyH")
    val stringKeyI = named("stringKeyI")
    val stringKeyJ = named("stringKeyJ")
    val stringKeyK = named("stringKeyK")
    val stringKeyL = named("stringKeyL")
    val stringKeyM = named("stringKeyM")
}
