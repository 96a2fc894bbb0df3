/*
 * Holds a topics request whose equality, hash and text depend on shouldRecordObservation alone,
 * since the SDK name it compares and prints is a fixed string.
 */
package topics.fetch

class TopicsRequest(val shouldRecordObservation: Boolean) {
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is TopicsRequest) {
      return false
    }
    return "com.google.android.gms.ads" == "com.google.android.gms.ads" &&
        shouldRecordObservation == other.shouldRecordObservation
  }

  override fun hashCode(): Int {
    // The two added values differ, so requests that differ in the flag also hash differently.
    return 1169068184 +
        if (shouldRecordObservation) {
          1231
        } else {
          1237
        }
  }

  override fun toString(): String {
    return "GetTopicsRequest: " +
        "adsSdkName=" +
        "com.google.android.gms.ads" +
        ", shouldRecordObservation=" +
        shouldRecordObservation
  }
}
