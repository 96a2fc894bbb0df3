/*
 * Fetches topics from the Android TopicsManager as a suspend call. buildRequest turns a
 * TopicsRequest into a GetTopicsRequest, getTopics runs it with an ApiCallback and a
 * TopicsResultCallback that is handed the coroutine's continuation, and each returned topic is
 * mapped into a TopicInfo inside a TopicsResult. Subclasses change only the request by overriding
 * buildRequest.
 */
package topics.fetch

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager

import kotlinx.coroutines.suspendCancellableCoroutine

import executors.ApiCallback
import receivers.TopicsResultCallback

abstract class TopicsFetcher(private val mTopicsManager: TopicsManager) {
  /**
   * The base request ignores request entirely, so its shouldRecordObservation flag is not passed
   * on.
   */
  open fun buildRequest(request: TopicsRequest): GetTopicsRequest =
      GetTopicsRequest.Builder()
          .also { it.setAdsSdkName("com.google.android.gms.ads") }
          .build()

  open suspend fun fetchTopics(request: TopicsRequest): TopicsResult {
    val apkRequest = buildRequest(request)
    val apkResponse =
        suspendCancellableCoroutine<GetTopicsResponse> { continuation ->
          mTopicsManager.getTopics(
              apkRequest,
              ApiCallback(1),
              TopicsResultCallback(continuation)
          )
        }
    return TopicsResult(
        topics =
            apkResponse.topics.map {
              TopicInfo(
                  topicId = it.topicId,
                  modelVersion = it.modelVersion,
                  taxonomyVersion = it.taxonomyVersion,
              )
            }
    )
  }
}
