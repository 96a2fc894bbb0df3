/*
 * Wraps a TopicsFetcher so topic requests can be made as a ResultFuture. fromContext builds a
 * TopicsFetcherImpl only on API 30 or later: AdServices version 5 or above passes 1, version 4
 * passes 0, and anything else yields a null client. fetchTopics runs the request through
 * TopicsRequestLambda in a coroutine on the main dispatcher and turns the deferred result into a
 * ResultFuture.
 */
package app.topics

import adservices.AdServicesVersion
import android.adservices.topics.TopicsManager
import android.content.Context
import android.os.Build
import concurrent.ResultFuture
import futures.asResultFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import topics.fetch.TopicsFetcher
import topics.fetch.TopicsFetcherImpl
import topics.fetch.TopicsRequest
import topics.fetch.TopicsResponse

class TopicsClient(mTopicsManager: TopicsFetcher) {
    val topicsManager: TopicsFetcher = mTopicsManager

    fun fetchTopics(request: TopicsRequest): ResultFuture<TopicsResponse> =
        CoroutineScope(Dispatchers.Main).async {
            TopicsRequestLambda(this@TopicsClient, request).invoke()
        }.asResultFuture()

    companion object {
        @JvmStatic
        fun fromContext(context: Context): TopicsClient? {
            val topicsManager =
                if (Build.VERSION.SDK_INT >= 30 && AdServicesVersion.version() >= 5) {
                    TopicsFetcherImpl(
                        context.getSystemService(TopicsManager::class.java),
                        1
                    )
                } else if (Build.VERSION.SDK_INT >= 30 && AdServicesVersion.version() == 4) {
                    TopicsFetcherImpl(context.getSystemService(TopicsManager::class.java), 0)
                } else {
                    null
                }
            // Callers must handle null, which is returned below API 30 or when AdServices is older
            // than version 4.
            return if (topicsManager != null) {
                TopicsClient(topicsManager)
            } else {
                null
            }
        }
    }
}
