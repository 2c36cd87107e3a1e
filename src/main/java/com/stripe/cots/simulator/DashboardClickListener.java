/*
 * Forwards each click on its attached view to the activity's leave method.
 */
package com.stripe.cots.simulator;

import android.view.View;

final class DashboardClickListener implements View.OnClickListener {
    public DashboardClickListener(SimulatedContactlessPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.leave();
    }

    /**
     * Fixed at construction, so every click is sent to this same activity instance.
     */
    private final SimulatedContactlessPaymentActivity activity;
}
