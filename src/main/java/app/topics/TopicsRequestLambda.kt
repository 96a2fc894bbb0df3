/*
 * Runs one topics request as a suspend call on the client's TopicsFetcher.
 */
package app.topics

import topics.fetch.TopicsRequest

internal class TopicsRequestLambda(
    private val client: TopicsClient,
    private val request: TopicsRequest
) {
    suspend operator fun invoke() = client.topicsManager.fetchTopics(request)
}
