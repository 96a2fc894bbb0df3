/*
 * Wraps fetched topics with equality that ignores order: sizes must match, then both lists compare
 * as sets, so [a, a, b] equals [a, b, b]. Hashing the same set keeps equal results hashing alike.
 */
package topics.fetch

import java.util.Objects

class TopicsResult(val topics: List<TopicInfo>) {
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is TopicsResult) {
      return false
    }
    if (topics.size != other.topics.size) {
      return false
    }

    // Order of the topics doesn't matter, so compare them as sets
    val topics1: HashSet<TopicInfo> = HashSet(topics)
    val topics2: HashSet<TopicInfo> = HashSet(other.topics)
    return topics1 == topics2
  }

  override fun hashCode(): Int {
    return Objects.hash(HashSet(topics))
  }

  override fun toString(): String {
    return "Topics=$topics"
  }
}
