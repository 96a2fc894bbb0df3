package injection

import app.locator.ServiceLocator
import org.koin.core.qualifier.Qualifier

/**
 * Looks up the text the container holds under [qualifier]: the class name of the today widget's
 * provider (named "todayWidgetProvider"), for its settings screen (kind 1) and its refresh (kind 7).
 */
class QualifiedLookup(val owner: Any, val qualifier: Qualifier, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = ServiceLocator.dataStore().get<String>(qualifier)
}
