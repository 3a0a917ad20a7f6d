/*
 * Reads recent exercise sessions from Health Connect and turns each into a map of plain values,
 * adding heart-rate samples, a step total and active calories for that session's time span.
 * getWorkouts drives the flow and calls the three private fetch helpers once per session with that
 * session's start and end. All queries go through one shared client.
 */
package club.melrobex.app

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.temporal.ChronoUnit

class HealthConnectManager(private val context: Context) {

    /**
     * Built lazily, so no client is requested until the first permission lookup or read.
     * isAvailable does not touch it.
     */
    private val healthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    /**
     * One read permission for each record type queried below.
     */
    val permissions = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
    )

    fun isAvailable(): Boolean {
        return HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    }

    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun getGrantedPermissions(): Set<String> {
        return healthConnectClient.permissionController.getGrantedPermissions()
    }

    /**
     * The window ends now and starts daysBack whole days earlier, so daysBack = 7 covers the last
     * 168 hours. Each kept session adds three more reads, so N sessions make 3N + 1 queries.
     */
    suspend fun getWorkouts(daysBack: Int): List<Map<String, Any?>> {
        val start = Instant.now().minus(daysBack.toLong(), ChronoUnit.DAYS)
        val now = Instant.now()
        val timeRange = TimeRangeFilter.between(start, now)
        val request = ReadRecordsRequest(
            recordType = ExerciseSessionRecord::class,
            timeRangeFilter = timeRange
        )
        val response = healthConnectClient.readRecords(request)
        val allSessions = response.records
        // Excluimos las sesiones escritas por nuestra propia app
        val myPackage = context.packageName
        // Sessions whose data origin is this app's own package are dropped, leaving only those
        // written by other apps.
        val exercises = allSessions.filter { session ->
            session.metadata.dataOrigin.packageName != myPackage
        }
        Log.d("HealthConnectManager", "Found ${allSessions.size} sessions, ${exercises.size} external")
        val result = mutableListOf<Map<String, Any?>>()

        for (session in exercises) {
            val hrSamples = fetchHR(session.startTime, session.endTime)
            val steps = fetchSteps(session.startTime, session.endTime)
            val energy = fetchCalories(session.startTime, session.endTime)

            // durationSec counts whole seconds, so a session from 10:00:00 to 10:45:30 gives 2730.
            // sourceName and sourceBundleId both carry the origin package name.
            result.add(mapOf(
                "workoutId" to session.metadata.id,
                "activityType" to session.exerciseType,
                "startDate" to session.startTime.toString(),
                "endDate" to session.endTime.toString(),
                "durationSec" to ChronoUnit.SECONDS.between(session.startTime, session.endTime).toInt(),
                "activeEnergyKcal" to energy,
                "steps" to steps,
                "sourceName" to session.metadata.dataOrigin.packageName,
                "sourceBundleId" to session.metadata.dataOrigin.packageName,
                "hrSamples" to hrSamples
            ))
        }
        return result
    }

    private suspend fun fetchHR(start: Instant, end: Instant): List<Map<String, Any>> {
        val request = ReadRecordsRequest(
            recordType = HeartRateRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end)
        )
        val response = healthConnectClient.readRecords(request)
        // Samples from all returned records are flattened into one list. t is seconds since the
        // session start, so a sample 90 s in has t = 90, and bpm is narrowed to Int.
        return response.records.flatMap { record ->
            record.samples.map { sample ->
                mapOf(
                    "t" to ChronoUnit.SECONDS.between(start, sample.time).toInt(),
                    "bpm" to sample.beatsPerMinute.toInt()
                )
            }
        }
    }

    private suspend fun fetchSteps(start: Instant, end: Instant): Int {
        val request = ReadRecordsRequest(
            recordType = StepsRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end)
        )
        val response = healthConnectClient.readRecords(request)
        // Counts are summed as Long and then narrowed to Int. No records yields 0.
        return response.records.sumOf { it.count.toLong() }.toInt()
    }

    private suspend fun fetchCalories(start: Instant, end: Instant): Double {
        val request = ReadRecordsRequest(
            recordType = ActiveCaloriesBurnedRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end)
        )
        val response = healthConnectClient.readRecords(request)
        // Energy is summed in kilocalories. No records yields 0.0.
        return response.records.sumOf { it.energy.inKilocalories }
    }
}
