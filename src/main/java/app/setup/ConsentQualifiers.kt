package app.setup

import org.koin.core.qualifier.named

/** Name of the premium preference key in the dependency container. */
object ConsentQualifiers {
    val consentKey = named("consentKey")
}
