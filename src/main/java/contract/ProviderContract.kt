package contract

/**
 * Start and stop callbacks that app.compat.CompatHelpers overrides with no-ops. No library type on
 * the class path has these two members alone, so this interface holds just them.
 */
interface ProviderContract {
    fun onStart()

    fun onStop()
}
