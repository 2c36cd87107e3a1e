/*
 * Declares two callbacks: one receives a Parcelable result, the other takes no arguments.
 */
package com.stripe.cots.callbacks;

import android.os.Parcelable;

public interface PaymentCallbacks {
    void onParcelableResult(Parcelable parcelError);
    void onCallback();
}
