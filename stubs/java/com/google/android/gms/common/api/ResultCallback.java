// Stand-in for Google Play services (common), written for this project: no Google service.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
