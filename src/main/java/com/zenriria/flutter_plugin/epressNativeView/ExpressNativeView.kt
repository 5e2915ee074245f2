/*
 * Shows a native express ad in a Flutter platform view by giving a YFNativeExpressAd a FrameLayout
 * container sized from dp values sent by Dart. The loadAd, updateSize, clearAd and disposeView
 * commands arrive on a MethodChannel scoped to the view id, and ad events go back over the same
 * channel. An InlineAdLoadTracker gives each load a token. The listener made for that load
 * forwards SDK callbacks only while that token is active and the view has not been disposed. Error
 * events also name the view type through the tag field.
 */
package com.zenriria.flutter_plugin.epressNativeView

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.nativeExpress.YFNativeExpressAd
import com.zenriria.flutter_plugin.FlutterAdConfig
import com.zenriria.flutter_plugin.InlineAdLoadTracker
import com.zenriria.listener.AdError
import com.zenriria.listener.YFNativeAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class ExpressNativeView(
    private val activity: Activity,
    messenger: BinaryMessenger,
    viewId: Int,
    param: Map<String, Any>,
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * Sent as adType in error payloads, so Dart can tell which kind of inline view reported the
     * error.
     */
    private val tag = "ExpressNativeView"

    /**
     * Cleared on dispose, so emit has nothing to invoke afterwards.
     */
    private var channel: MethodChannel? = null
    private var mContainer: FrameLayout? = null
    /**
     * Tracks the current load token and disposal state for the load, listener and emit paths.
     */
    private val loadTracker = InlineAdLoadTracker()
    private var nativeAd: YFNativeExpressAd? = null

    /**
     * Creation params that are absent or of the wrong type give an empty id and 0.0 sizes, and 0.0
     * later resolves to MATCH_PARENT.
     */
    private var adId: String = param["adId"] as? String ?: ""
    private var viewWidth: Double = (param["viewWidth"] as? Number)?.toDouble() ?: 0.0
    private var viewHeight: Double = (param["viewHeight"] as? Number)?.toDouble() ?: 0.0

    init {
        mContainer = FrameLayout(activity)
        channel = MethodChannel(
            messenger,
            FlutterAdConfig.inlineViewChannelName("com.zenriria.flutter_plugin/NativeExpressAdView", viewId)
        )
        // The container is sized before the handler is registered, so it has its first layout
        // before any command is handled.
        updateContainerLayout()
        channel?.setMethodCallHandler(this)
    }

    override fun getView(): View {
        return mContainer ?: FrameLayout(activity)
    }

    override fun dispose() {
        // The guard makes a second dispose, such as the platform's after disposeView, skip the
        // teardown.
        if (!loadTracker.isDisposed) {
            loadTracker.dispose()
            clearLoadedAd()
            channel?.setMethodCallHandler(null)
            channel = null

            // Only a container whose parent is a ViewGroup is detached.
            mContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAd" -> {
                // New id and size values are stored before loading. The call succeeds as soon as
                // the load is started, and SDK failures come later through onError.
                updateFromArguments(call.arguments)
                loadAd()
                result.success(null)
            }
            "disposeView" -> {
                dispose()
                result.success(null)
            }
            "updateSize" -> {
                updateFromArguments(call.arguments)
                // Only the layout changes here, and the current ad is kept.
                updateContainerLayout()
                result.success(null)
            }
            "clearAd" -> {
                clearLoadedAd()
                // Clearing removes the ad's views but leaves the tracker and channel usable for a
                // later loadAd.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun clearLoadedAd() {
        nativeAd = null
        mContainer?.removeAllViews()
    }

    private fun updateFromArguments(arguments: Any?) {
        // Anything other than a map leaves every field unchanged. In a map, each key updates its
        // field only when present with the right type, and sizes accept any Number.
        val values = arguments as? Map<*, *> ?: return
        (values["adId"] as? String)?.let { adId = it }
        (values["viewWidth"] as? Number)?.let { viewWidth = it.toDouble() }
        (values["viewHeight"] as? Number)?.let { viewHeight = it.toDouble() }
    }

    private fun loadAd() {
        if (loadTracker.isDisposed) {
            return
        }

        // With no id, error code 0 is emitted and the SDK is never called.
        if (adId.isBlank()) {
            emitError(0, "广告位ID不能为空")
            return
        }

        // Old views are removed before the new ad is created, so two ads never share the
        // container.
        clearLoadedAd()
        val loadToken = loadTracker.nextLoadToken()
        // A negative token stops the load before any SDK object is made.
        if (loadToken < 0) {
            return
        }

        val adParam = YFAdBuilder.Builder().setAdId(adId).build()
        nativeAd = YFNativeExpressAd(adParam, activity, mContainer, createListener(loadToken))
    }

    private fun updateContainerLayout() {
        val width = resolveDimension(viewWidth)
        val height = resolveDimension(viewHeight)

        mContainer?.layoutParams = FrameLayout.LayoutParams(width, height)
        // A side resolved to MATCH_PARENT, which is negative, gets a minimum size of 0.
        mContainer?.minimumWidth = if (width > 0) width else 0
        mContainer?.minimumHeight = if (height > 0) height else 0
        mContainer?.requestLayout()
    }

    // Converts dp to px; a non-positive size fills the parent.
    private fun resolveDimension(value: Double): Int {
        if (value <= 0.0) {
            return ViewGroup.LayoutParams.MATCH_PARENT
        }

        // For example, 50 dp at density 3.0 gives 150 px, and 0.3 dp at density 2.0 gives 0.6,
        // which truncates to 0 and is raised to 1.
        val pixel = (value * activity.resources.displayMetrics.density).toInt()
        return if (pixel < 1) 1 else pixel
    }

    private fun createListener(loadToken: Int) = object : YFNativeAdListener {
        override fun onLoaded() {
            // Each callback forwards only while its captured token is still reported active, which
            // keeps events from an earlier load off the channel.
            if (loadTracker.isActive(loadToken)) {
                emit("onLoaded", "")
            }
        }

        override fun onExposure() {
            if (loadTracker.isActive(loadToken)) {
                emit("onExposure", "")
            }
        }

        override fun onClick() {
            if (loadTracker.isActive(loadToken)) {
                emit("onClick", "")
            }
        }

        override fun onClose() {
            if (loadTracker.isActive(loadToken)) {
                emit("onClose", "")
            }
        }

        override fun onError(error: AdError?) {
            if (loadTracker.isActive(loadToken)) {
                // A missing error object or field falls back to code 0 and a fixed message.
                emitError(error?.code ?: 0, error?.msg ?: "未知原因")
            }
        }
    }

    private fun emit(method: String, arguments: Any?) {
        // After disposal no event is sent, even if a late SDK callback passes its token check.
        if (!loadTracker.isDisposed) {
            channel?.invokeMethod(method, arguments)
        }
    }

    private fun emitError(code: Int, message: String) {
        // Unlike the banner view, the payload also names the view type and repeats the event name.
        emit(
            "onError",
            mapOf(
                "adType" to tag,
                "onAdMethod" to "onError",
                "code" to code,
                "message" to message
            )
        )
    }
}
