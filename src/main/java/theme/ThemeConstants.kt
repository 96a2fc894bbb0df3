package theme

import android.content.Context
import app.core.ContextProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * What app/koin/ModuleDefinitions.kt kind 19 gives: the app context and the widget providers list
 * of the Koin container, by which the calendar-change job asks every widget provider to update.
 * Both are looked up on each read, so a restarted container is followed.
 */
object ThemeConstants : KoinComponent {
    val widgetRepository: ContextProvider get() = get()
    val appContext: Context get() = get()
}
