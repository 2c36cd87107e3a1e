/*
 * Turns a button press into a Terminal callback: presentCard reports the card through onCallback,
 * leave sends the canceled text under the key "message" in a Bundle through onParcelableResult,
 * and both then finish the screen. The static callbacks are read only at the press, so they must
 * be set by then.
 */
package com.stripe.cots.simulator;

import android.app.Activity;
import android.os.Bundle;
import com.norvador.stripe.R;
import com.stripe.cots.callbacks.PaymentCallbacks;

/**
 * The simulated tap-to-pay screen. "build" presents the simulated card; "dashboard" leaves without
 * paying. Either outcome goes to the callbacks that the Terminal handed in, then the screen finishes.
 */
public class SimulatedContactlessPaymentActivity extends Activity {
    /**
     * Set by the Terminal before it starts this screen.
     */
    public static PaymentCallbacks callbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simulated_contactless_payment);
        findViewById(R.id.build).setOnClickListener(new BuildClickListener(this));
        findViewById(R.id.dashboard).setOnClickListener(new DashboardClickListener(this));
    }

    void presentCard() {
        callbacks.onCallback();
        finish();
    }

    void leave() {
        Bundle error = new Bundle();
        error.putString("message", getString(R.string.canceled));
        callbacks.onParcelableResult(error);
        finish();
    }
}
