// Stand-in for Play services' client, which needs the on-device Play services host that these
// machines lack. connect() reports onConnected at once; the location updates that
// LocationServices asks for go to Android's LocationManager and are removed by disconnect().
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final LocationManager locationManager;
    private final List<ConnectionCallbacks> callbacks;
    private final List<LocationListener> locationListeners = new ArrayList<>();

    private GoogleApiClient(Builder builder) {
        locationManager = (LocationManager) builder.context.getSystemService(Context.LOCATION_SERVICE);
        callbacks = builder.callbacks;
    }

    /**
     * Each onConnected runs on the calling thread, with a null hint, before connect returns. Play
     * services' connect returns first and connects in the background.
     */
    public void connect() {
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    public void disconnect() {
        for (LocationListener listener : locationListeners) {
            locationManager.removeUpdates(listener);
        }
        locationListeners.clear();
    }

    /** Asks Android's LocationManager for updates until disconnect(). */
    public void requestLocationUpdates(String provider, long interval, LocationListener listener) {
        locationManager.requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
        locationListeners.add(listener);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api argument is ignored here, unlike Play services, which records the APIs the
         * client may use.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The stand-in's connection never fails.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
