package club.melrobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.internal.datatypes.ActiveCaloriesBurnedRecordInternal;
import android.health.connect.internal.datatypes.ExerciseSessionRecordInternal;
import android.health.connect.internal.datatypes.HeartRateRecordInternal;
import android.health.connect.internal.datatypes.IntervalRecordInternal;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.StepsRecordInternal;
import android.os.Binder;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the phone's Health Connect system service (the {@code healthconnect} binder behind
 * the platform's HealthConnectManager), which Robolectric does not have. {@link #install()}
 * registers it with Robolectric's ServiceManager as the hidden
 * {@code android.health.connect.aidl.IHealthConnectService}, so the real HealthConnectManager and
 * the Jetpack client run their own code on top of it.
 *
 * <p>It holds the records given to it (exercise sessions, heart rate, steps, active calories, each
 * with the package that wrote it) and answers {@code readRecords} for one record type and time
 * range (records overlapping the range, oldest first). Grants live where the platform keeps them:
 * the GRANTED flags of the app's requested permissions, set by the user's answer on the system's
 * permission screen ({@link #answerPermissionScreen}). Any other service call fails loudly.
 */
public final class HealthConnectService implements InvocationHandler {
    private final List<IntervalRecordInternal<?>> records = new ArrayList<>();
    private final Binder binder = new Binder();

    private HealthConnectService() {}

    /** Registers an empty service as the phone's {@code healthconnect} system service. */
    public static HealthConnectService install() {
        HealthConnectService service = new HealthConnectService();
        IHealthConnectService proxy = (IHealthConnectService) Proxy.newProxyInstance(
                IHealthConnectService.class.getClassLoader(),
                new Class<?>[] {IHealthConnectService.class}, service);
        service.binder.attachInterface(proxy, IHealthConnectService.DESCRIPTOR);
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, proxy);
        return service;
    }

    /** Sets the GRANTED flag of these requested permissions; gives the app's package info. */
    private static PackageInfo grant(Context context, String... permissions) {
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        List<String> granted = Arrays.asList(permissions);
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (granted.contains(info.requestedPermissions[i])) {
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        return info;
    }

    /**
     * The user leaves the system permission screen opened by {@code screen} having allowed
     * {@code allowed}: those become granted, and the screen's answer (each asked permission with its
     * grant state, as the platform returns it) is given back for the activity's result.
     */
    public static Intent answerPermissionScreen(Context context, Intent screen, String... allowed) {
        PackageInfo info = grant(context, allowed);
        String[] asked = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            int at = Arrays.asList(info.requestedPermissions).indexOf(asked[i]);
            boolean granted = at >= 0 && (info.requestedPermissionsFlags[at] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    }

    /** {@code exerciseType}: the platform's ExerciseSessionType id (the Jetpack client maps it to its own). */
    public void addExerciseSession(String packageName, int exerciseType, Instant start, Instant end) {
        add(new ExerciseSessionRecordInternal().setExerciseType(exerciseType), packageName, start, end);
    }

    /** One heart-rate series: beats per minute at each sample time. */
    public void addHeartRate(String packageName, Instant start, Instant end, Map<Instant, Integer> bpm) {
        Set<HeartRateRecordInternal.HeartRateSample> samples = new HashSet<>();
        bpm.forEach((t, v) -> samples.add(new HeartRateRecordInternal.HeartRateSample(v, t.toEpochMilli())));
        add(new HeartRateRecordInternal().setSamples(samples), packageName, start, end);
    }

    public void addSteps(String packageName, Instant start, Instant end, int count) {
        add(new StepsRecordInternal().setCount(count), packageName, start, end);
    }

    public void addActiveCalories(String packageName, Instant start, Instant end, double kcal) {
        // The platform keeps energy in calories.
        add(new ActiveCaloriesBurnedRecordInternal().setEnergy(kcal * 1000), packageName, start, end);
    }

    private synchronized void add(IntervalRecordInternal<?> record, String packageName, Instant start, Instant end) {
        record.setStartTime(start.toEpochMilli()).setEndTime(end.toEpochMilli())
                .setStartZoneOffset(0).setEndZoneOffset(0);
        // The platform stamps the time of writing as the last-modified time; here it is the
        // record's end.
        record.setUuid(UUID.randomUUID()).setPackageName(packageName).setLastModifiedTime(end.toEpochMilli());
        records.add(record);
    }

    private synchronized List<RecordInternal<?>> read(ReadRecordsRequestParcel request) {
        List<IntervalRecordInternal<?>> found = new ArrayList<>();
        for (IntervalRecordInternal<?> r : records) {
            if (r.getRecordType() == request.getRecordType()
                    && r.getStartTimeInMillis() < request.getEndTime()
                    && r.getEndTimeInMillis() > request.getStartTime()) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparingLong(IntervalRecordInternal::getStartTimeInMillis));
        return new ArrayList<>(found);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "asBinder":
                return binder;
            // Unlike the platform service, this never checks the caller's read permission and
            // ignores the request's page size and package filter, so every matching record comes
            // in one page.
            case "readRecords":
                // No further page: page token -1.
                ((IReadRecordsResponseCallback) args[2]).onResult(new ReadRecordsResponseParcel(
                        new RecordsParcel(read((ReadRecordsRequestParcel) args[1])), -1));
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "HealthConnectService stand-in";
            default:
                throw new UnsupportedOperationException("Health Connect stand-in: " + method.getName());
        }
    }
}
