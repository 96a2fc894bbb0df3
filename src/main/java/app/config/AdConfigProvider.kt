package app.config

import app.store.DataStore

/** A class that looks its services up in the dependency container. */
interface AdConfigProvider {
    fun getAdConfig(): DataStore
}
