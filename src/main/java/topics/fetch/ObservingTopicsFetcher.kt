/*
 * In mode 1 the request also carries the caller's shouldRecordObservation flag; any other mode
 * falls back to the base request, which sets the SDK name only.
 */
package topics.fetch

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.TopicsManager

class ObservingTopicsFetcher(manager: TopicsManager, private val mode: Int) :
    TopicsFetcher(manager) {
  override fun buildRequest(request: TopicsRequest): GetTopicsRequest =
      if (mode == 1) {
        GetTopicsRequest.Builder()
            .also { it.setAdsSdkName("com.google.android.gms.ads") }
            .also { it.setShouldRecordObservation(request.shouldRecordObservation) }
            .build()
      } else {
        super.buildRequest(request)
      }
}
