// Stand-in for Flutter's method channels (the Flutter engine is not rebuilt here). Calls cross in one
// process as plain objects, found by channel name, with no encoding. Dart's side is whoever holds the
// BinaryMessenger: send() calls a platform handler, and what the platform invokes reaches toDart.
package io.flutter.plugin.common

class BinaryMessenger(private val toDart: (channel: String, call: MethodCall) -> Unit) {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart's side calls [channel]; with no handler there, the call is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun sendToDart(channel: String, call: MethodCall) = toDart(channel, call)
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.sendToDart(name, MethodCall(method, arguments))
}

interface MessageCodec<T>

open class StandardMessageCodec : MessageCodec<Any> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
