// Stand-in for Play services' fused location: hands on to Android's LocationManager, GPS for high
// accuracy and the network provider otherwise, at the request's interval.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Object API = new Object();

    private LocationServices() {
    }

    public static final class FusedLocationApi {
        private FusedLocationApi() {
        }

        /**
         * There is no connection check here, while Play services throws IllegalStateException if
         * the client is not connected.
         */
        public static void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            client.requestLocationUpdates(provider, request.getInterval(), listener::onLocationChanged);
        }
    }
}
