/*
 * Counts of sessions read and targets covered by one report run.
 */
package xyz.zalrebex.app

data class SleepReportResult(
  val sessionsReported: Int,
  val targetsReported: Int
)
