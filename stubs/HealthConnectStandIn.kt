/*
 * Stand-in for Health Connect, the phone's "healthconnect" system service, which can't be had
 * under Robolectric. Used by the tests and the README's start only: it serves the real androidx
 * connect-client over the platform's HealthConnectManager, holding sleep sessions in memory.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.os.Process
import android.os.ext.SdkExtensions
import java.lang.reflect.Proxy
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

object HealthConnectStandIn {
    /** The app that inserted records come from, as Health Connect stamps it. */
    val writingPackage = "com.withings.wiscale2"

    private val records = mutableListOf<RecordInternal<*>>()

    /** Registers the service with no records and no background read offered; call before the app's first lookup. */
    fun install() {
        records.clear()
        backgroundReadOffered = false
        val service = Proxy.newProxyInstance(
            IHealthConnectService::class.java.classLoader,
            arrayOf(IHealthConnectService::class.java),
        ) { proxy, method, args ->
            when (method.name) {
                "insertRecords" -> insert(args[1] as RecordsParcel, args[2] as IInsertRecordsResponseCallback)
                "readRecords" -> read(args[1] as ReadRecordsRequestParcel, args[2] as IReadRecordsResponseCallback)
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                "toString" -> "HealthConnectStandIn"
                else -> throw UnsupportedOperationException("Health Connect stand-in: ${method.name}")
            }
        } as IHealthConnectService
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
    }

    /** Whether the device offers reading health data in the background (Health Connect's SDK extension 13). */
    var backgroundReadOffered: Boolean
        get() = ShadowSdkExtensions.extensionVersion >= 13
        set(offered) {
            ShadowSdkExtensions.extensionVersion = if (offered) 13 else 0
        }

    /** Answers the Health Connect permission screen that [activity] opened, as the user would. */
    fun answerPermissionRequest(activity: Activity, allow: Boolean) {
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (allow) {
            permissions.forEach { permission ->
                activity.packageManager.grantRuntimePermission(activity.packageName, permission, Process.myUserHandle())
            }
        }
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(
            activity.packageManager.buildRequestPermissionsIntent(permissions),
            Activity.RESULT_OK,
            Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }),
        )
    }

    private fun insert(parcel: RecordsParcel, callback: IInsertRecordsResponseCallback) {
        val ids = parcel.records.map { record ->
            record.setUuid(UUID.randomUUID())
            record.setPackageName(writingPackage)
            record.setLastModifiedTime(System.currentTimeMillis())
            records += record
            record.uuid.toString()
        }
        callback.onResult(InsertRecordsResponseParcel(ids))
    }

    /** Interval records match the time range by their start time, as Health Connect filters them. */
    private fun read(request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
        val matching = records.filter { record ->
            record.recordType == request.recordType &&
                (record as IntervalRecordInternal<*>).startTimeInMillis in request.startTime until request.endTime
        }
        callback.onResult(ReadRecordsResponseParcel(RecordsParcel(matching), -1))
    }
}

/** Health Connect's SDK extension level, which Robolectric reports as 0. */
@Implements(SdkExtensions::class)
class ShadowSdkExtensions {
    companion object {
        var extensionVersion = 0

        @JvmStatic
        @Implementation
        fun getExtensionVersion(extension: Int): Int = extensionVersion
    }
}
