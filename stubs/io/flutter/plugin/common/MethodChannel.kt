// Stand-in for the Flutter embedding's method channel (Flutter is the host program, not served here):
// the messenger keeps a handler per channel name, and the host delivers a call to it.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that passes byte messages; this one only maps channel
 * names to handlers.
 */
class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
