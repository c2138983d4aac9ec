/*
 * Holds the system LocationManager, fetched once in onCreate, and hands bound clients the service
 * instance itself through LocalBinder, so they read locationManager and previousBestLocation
 * directly. isBetterLocation ranks a new fix against a best one by age first, then accuracy, then
 * provider. It never assigns previousBestLocation, so whatever calls it must store the winning
 * fix.
 */
package edu.gallavan.cs.mssn.onoff;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that holds the system's LocationManager and the best location seen so far.
 */
public class LocationService extends Service {
    /**
     * Two minutes in milliseconds (120000), compared against differences of Location.getTime
     * values.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final IBinder binder = new LocalBinder();
    public LocationManager locationManager;
    /**
     * Stays null until something assigns it; passed as currentBestLocation, null lets any fix win.
     */
    public Location previousBestLocation = null;

    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so a client that binds already sees a non-null manager.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Whether location, a new fix, beats currentBestLocation by age, accuracy and provider. */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        // Positive when location is newer. A fix 3 minutes after the best gives 180000, above
        // 120000, so it wins whatever its accuracy. A gap of exactly 120000 falls through to the
        // accuracy checks.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius, so smaller is better, and the cast truncates toward zero, so a 0.5
        // m difference counts as equal. Against a best of 20, a fix of 100 gives 80 (less accurate
        // but within 200), and 500 gives 480 (significantly less accurate).
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Two null providers count as the same.
        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        // Inside the two-minute window a more accurate fix wins even when older, and a newer fix
        // no worse in accuracy wins. A newer fix up to 200 worse wins only from the same provider;
        // an older or equally timed fix that is not more accurate loses.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }
}
