/*
 * Forwards each click on its attached view to the activity's presentCard method.
 */
package com.stripe.cots.simulator;

import android.view.View;

final class BuildClickListener implements View.OnClickListener {
    public BuildClickListener(SimulatedContactlessPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.presentCard();
    }

    /**
     * Set once in the constructor, so every click reaches the same activity.
     */
    private final SimulatedContactlessPaymentActivity activity;
}
