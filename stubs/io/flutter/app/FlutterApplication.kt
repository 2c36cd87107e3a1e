// Stand-in for the Flutter embedding's FlutterApplication (Flutter is the host program, not served here).
package io.flutter.app

import android.app.Application

/**
 * Flutter's FlutterApplication starts the Flutter loader in onCreate; this adds nothing to
 * Application.
 */
open class FlutterApplication : Application()
