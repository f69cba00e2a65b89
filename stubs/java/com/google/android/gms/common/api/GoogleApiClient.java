// Stand-in for Google Play services (common), written for this project: no Google service.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A client of the services: connect() reports onConnected on the main thread. */
public final class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    /** The context the client was built with (the location stand-ins read its LocationManager). */
    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(new Bundle());
                }
            }
        });
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored here; the real builder records it, and its build() throws without at
         * least one addApi call.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }
}
