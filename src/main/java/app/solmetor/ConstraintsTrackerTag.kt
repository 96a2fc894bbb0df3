package app.solmetor

import androidx.work.Logger

// Computes the prefixed WorkManager log tag for the constraints tracker.
object ConstraintsTrackerTag
{
  const val NO_VALUE = 0

  // Runs once on first initialization of the object. Reading the const NO_VALUE is inlined and
  // does not trigger it.
  init { Logger.tagWithPrefix("SolmeTorTracker") }
}
