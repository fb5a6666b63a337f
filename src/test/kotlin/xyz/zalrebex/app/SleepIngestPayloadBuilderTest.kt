/*
 * Unit tests of SleepIngestPayloadBuilder's JSON output. They cover how buildRequests groups
 * sessions, one request per inferred data source or a single batch for an explicit setting, which
 * blank or null fields buildRequest leaves out, and that an empty session list is rejected.
 */
package xyz.zalrebex.app

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class SleepIngestPayloadBuilderTest {
    /**
     * Every session gets the same times, one stage and a blank clientRecordId. metadataId defaults
     * to "id-" plus the package, and it can be passed as null to test that case.
     */
    private fun session(sourcePackageName: String?, metadataId: String? = "id-$sourcePackageName") =
        HealthConnectSleepSessionPayload(
            startTime = Instant.ofEpochMilli(1_000),
            startZoneOffset = ZoneOffset.ofHours(2),
            endTime = Instant.ofEpochMilli(9_000),
            endZoneOffset = null,
            metadataId = metadataId,
            clientRecordId = " ",
            sourcePackageName = sourcePackageName,
            lastModifiedTime = null,
            stages = listOf(HealthConnectSleepStagePayload(Instant.ofEpochMilli(1_000), Instant.ofEpochMilli(2_000), 4)),
        )

    @Test
    fun inferredSourcesGetOneRequestEachInFirstSeenOrder() {
        val sessions = listOf(session("com.fitbit.x"), session("com.withings.wiscale2"), session("com.other"), session("com.google.android.apps.fitness"))
        // Worked example: the fitbit and Google Fitness packages both become google_health and are
        // grouped in the first request, because fitbit is seen first. Withings comes second, and
        // com.other gets a third request with no dataSource, for which opt returns null.
        val requests = SleepIngestPayloadBuilder.buildRequests(sessions, "Pixel", "Europe/Paris", SleepDataSourceSetting.Infer)

        assertEquals(listOf("google_health", "withings", null), requests.map { it.opt("dataSource") })
        assertEquals(listOf(2, 1, 1), requests.map { it.getJSONArray("records").length() })
        // Within a group, sessions keep their input order, so the fitness session is the second
        // record.
        assertEquals("com.google.android.apps.fitness", requests[0].getJSONArray("records").getJSONObject(1).getString("sourcePackageName"))
    }

    @Test
    fun explicitSettingSendsAllSessionsInOneBatch() {
        // An explicit Withings setting puts every session, even the fitbit one, in one request
        // tagged withings.
        val requests = SleepIngestPayloadBuilder.buildRequests(
            listOf(session("com.fitbit.x"), session("com.withings.wiscale2")), null, null, SleepDataSourceSetting.Withings,
        )

        assertEquals(1, requests.size)
        assertEquals("withings", requests[0].getString("dataSource"))
        assertEquals(2, requests[0].getJSONArray("records").length())
    }

    @Test
    fun requestLeavesOutBlankFieldsAndNamesDataOriginOnlyWithAPackage() {
        // The blank package, null metadataId, blank second argument and null third and fourth
        // arguments should add nothing beyond provider and records.
        val request = SleepIngestPayloadBuilder.buildRequest(listOf(session(" ", metadataId = null)), " ", null, null)
        val record = request.getJSONArray("records").getJSONObject(0)

        assertEquals(setOf("provider", "records"), request.keys().asSequence().toSet())
        assertEquals("health_connect", request.getString("provider"))
        // endZoneOffset and lastModifiedTime are null and clientRecordId is blank, so none of them
        // appear in the record.
        assertEquals(setOf("startTime", "startZoneOffset", "endTime", "metadata", "stages"), record.keys().asSequence().toSet())
        assertEquals(1_000L, record.getLong("startTime"))
        // ZoneOffset.ofHours(2) is written as "+02:00", and the start time as epoch milliseconds.
        assertEquals("+02:00", record.getString("startZoneOffset"))
        assertEquals(0, record.getJSONObject("metadata").length())
        assertEquals(4, record.getJSONArray("stages").getJSONObject(0).getInt("stage"))

        // A padded package name is trimmed into metadata.dataOrigin.packageName, while the blank
        // clientRecordId is still omitted.
        val withPackage = SleepIngestPayloadBuilder.buildRequest(listOf(session(" com.withings.wiscale2 ")), null, null, null)
            .getJSONArray("records").getJSONObject(0).getJSONObject("metadata")
        assertEquals("com.withings.wiscale2", withPackage.getJSONObject("dataOrigin").getString("packageName"))
        assertFalse(withPackage.has("clientRecordId"))
    }

    @Test
    fun noRequestWithoutSessions() {
        assertThrows(IllegalArgumentException::class.java) {
            // An empty list throws IllegalArgumentException instead of yielding zero requests.
            SleepIngestPayloadBuilder.buildRequests(emptyList(), null, null, SleepDataSourceSetting.GoogleHealth)
        }
    }
}
