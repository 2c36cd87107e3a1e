/*
 * Checks that StripeApplication plants Timber's DebugTree at start-up in Robolectric's debuggable
 * app, and plants no tree once onCreate reruns with FLAG_DEBUGGABLE cleared.
 */
package com.norvador.stripe

import android.content.pm.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class StripeApplicationTest {
    @Test
    fun `the host's application plants the debug tree only when debuggable`() {
        val app = RuntimeEnvironment.getApplication() as StripeApplication
        assertTrue(Timber.forest().any { it is Timber.DebugTree })

        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // Uprooting first means any tree counted afterwards came from the rerun onCreate.
        Timber.uprootAll()
        app.onCreate()
        assertEquals(0, Timber.treeCount)
    }
}
