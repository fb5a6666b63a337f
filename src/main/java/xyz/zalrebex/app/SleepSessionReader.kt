package xyz.zalrebex.app

interface SleepSessionReader {
    /**
     * Reads the sleep sessions of the last [days] days, 7 unless given.
     */
    suspend fun readRecentSleepSessions(days: Long = 7): List<HealthConnectSleepSessionPayload>
}
