/*
 * Clients are dynamic proxies over the LocationManager that Robolectric shadows. Unlike Play
 * services, which fuse several sources, they read only the GPS provider. They ignore the
 * LocationRequest's interval and priority, since updates are always requested at 0 ms and 0 m. Any
 * method other than the four handled here throws UnsupportedOperationException.
 */
package com.dorveren.real.time.thermometer.premium;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider and settings client, a service of
 * the device that cannot run here: a Robolectric shadow of LocationServices (registered in
 * robolectric.properties) whose clients answer from the LocationManager that Robolectric shadows.
 * The settings check passes while the GPS provider is enabled, needs a resolution while it is
 * disabled and is unavailable where there is no GPS provider; a fix of the GPS provider reaches
 * the callback on the given looper. Only the members that the app calls.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(FusedLocationProviderClient.class, activity);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return client(SettingsClient.class, activity);
    }

    private static <T> T client(Class<T> type, Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Map<Object, LocationListener> listeners = new HashMap<>();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "checkLocationSettings":
                    return checkLocationSettings(activity, manager);
                case "requestLocationUpdates":
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener = location ->
                            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    listeners.put(callback, listener);
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) args[2]);
                    Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (last != null) {
                        new Handler((Looper) args[2]).post(() -> {
                            if (listeners.containsValue(listener)) {
                                listener.onLocationChanged(last);
                            }
                        });
                    }
                    return Tasks.forResult(null);
                case "removeLocationUpdates":
                    LocationListener removed = listeners.remove(args[0]);
                    if (removed != null) {
                        manager.removeUpdates(removed);
                    }
                    return Tasks.forResult(null);
                case "getLastLocation":
                    return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    private static Task<LocationSettingsResponse> checkLocationSettings(Activity activity, LocationManager manager) {
        if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The resolution here opens the system location settings screen. In Play services, the
            // resolution shows its own dialog, which can turn location on in place.
            PendingIntent prompt = PendingIntent.getActivity(activity, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(
                    new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, prompt)));
        }
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
    }
}
