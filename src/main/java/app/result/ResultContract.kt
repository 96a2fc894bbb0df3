/*
 * Abstract contract that turns an input into an Intent to launch and parses the returned result
 * code and Intent into an Output.
 */
package app.result

import android.content.Context
import android.content.Intent
import app.contract.SynchronousResult

public abstract class ResultContract<Input, Output> {

    public abstract fun createIntent(
        context: Context,
        input: Input
    ): Intent

    /**
     * Result that is available right away; none by default.
     */
    public open fun getSynchronousResult(
        context: Context,
        input: Input
    ): SynchronousResult<Output>? = null

    /**
     * The intent may be null, so implementations must cope with a result that carries no data.
     */
    public abstract fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): Output
}
