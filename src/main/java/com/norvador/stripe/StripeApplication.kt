/*
 * Sets up the app process: plants a Timber debug tree only when the installed build is debuggable,
 * then forwards onCreate to the Stripe Terminal delegate, which the Terminal SDK expects to
 * receive from the application's onCreate.
 */
package com.norvador.stripe

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.stripe.stripeterminal.TerminalApplicationDelegate
import io.flutter.app.FlutterApplication
import timber.log.Timber

class StripeApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        if (isApplicationDebuggable()) {
            Timber.plant(Timber.DebugTree())
        }

        TerminalApplicationDelegate.onCreate(this)
    }

    private fun Context.isApplicationDebuggable(): Boolean {
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // Tests the FLAG_DEBUGGABLE bit of the installed package's manifest flags.
        return 0 != applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE)
    }
}
