/*
 * Wraps the platform MeasurementManager so its callback-based calls can be awaited from
 * coroutines. Each working call suspends and passes the manager an ApiCallback(1) in the executor
 * position and a TopicsResultCallback that resumes the continuation with the outcome. The manager
 * is obtained once, at construction, through TopicsApiBridge.
 */
package app.measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context
import android.net.Uri
import android.view.InputEvent
import callback.ApiCallback
import compat.TopicsApiBridge
import kotlinx.coroutines.suspendCancellableCoroutine
import outcome.TopicsResultCallback

class MeasurementWrapper(context: Context) {
    /**
     * The !! makes construction throw NullPointerException when getSystemService returns null for
     * the measurement service.
     */
    val manager: MeasurementManager =
        context.getSystemService(TopicsApiBridge.measurementManagerClass())!!.let(
            TopicsApiBridge::toMeasurementManager,
        )

    suspend fun registerSource(request: SourceRequest) {
        suspendCancellableCoroutine<Unit> {
            TopicsApiBridge.prepareSourceRegistration()
            throw NullPointerException()
        }
    }

    /**
     * Resumes with the Int status the platform reports.
     */
    suspend fun getApiStatus(): Int =
        suspendCancellableCoroutine { continuation ->
            manager.getMeasurementApiStatus(ApiCallback(1), TopicsResultCallback(continuation))
        }

    suspend fun registerClickEvent(
        uri: Uri,
        event: InputEvent?,
    ) {
        // The call goes through TopicsApiBridge, not the manager directly, and forwards the
        // optional input event with the uri.
        suspendCancellableCoroutine<Any?> { continuation ->
            TopicsApiBridge.registerSource(
                manager,
                uri,
                event,
                ApiCallback(1),
                TopicsResultCallback(continuation),
            )
        }
    }

    suspend fun registerTrigger(uri: Uri) {
        suspendCancellableCoroutine<Any?> { continuation ->
            manager.registerTrigger(uri, ApiCallback(1), TopicsResultCallback(continuation))
        }
    }

    suspend fun deleteRegistrations(request: RemovalRequest) {
        suspendCancellableCoroutine<Unit> {
            TopicsApiBridge.prepareDeletion()
            throw NullPointerException()
        }
    }

    suspend fun registerWebSource(request: WebSourceRequest) {
        suspendCancellableCoroutine<Unit> {
            TopicsApiBridge.prepareWebSourceRegistration()
            throw NullPointerException()
        }
    }
}
