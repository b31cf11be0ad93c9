// Stand-in for Google Mobile Ads' InitializationStatus: carries nothing, as no ad adapter exists here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
