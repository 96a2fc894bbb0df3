package app.lookup

import org.koin.core.qualifier.StringQualifier

/** Names of the values registered more than once under one type. */
object Qualifiers {
    @JvmStatic
    fun named(name: String): StringQualifier = StringQualifier(name)
}
