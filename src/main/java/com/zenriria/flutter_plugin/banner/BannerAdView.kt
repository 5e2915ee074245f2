/*
 * Hosts a banner ad inside a Flutter platform view. A FrameLayout container is sized from dp
 * values and handed to a YFBannerAd, and a MethodChannel scoped to the view id carries commands in
 * and ad events out. Dart drives the view with loadAd, updateSize, clearAd and disposeView, and
 * loadAd and updateSize first merge any new adId and size arguments into the stored fields. Each
 * load takes a token from an InlineAdLoadTracker. The listener built for that load forwards SDK
 * callbacks only while the tracker reports the token active and the view not disposed.
 */
package com.zenriria.flutter_plugin.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.banner.YFBannerAd
import com.zenriria.flutter_plugin.FlutterAdConfig
import com.zenriria.flutter_plugin.InlineAdLoadTracker
import com.zenriria.listener.AdError
import com.zenriria.listener.YFBannerAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class BannerAdView(
    private val activity: Activity,
    messenger: BinaryMessenger,
    viewId: Int,
    param: Map<String, Any>,
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * Set to null on dispose, so later emits have no channel to send on.
     */
    private var channel: MethodChannel? = null
    private var mContainer: FrameLayout? = null
    private var yfBannerAd: YFBannerAd? = null
    /**
     * Shared by the load, listener and emit paths to tell which load is current and whether the
     * view has been disposed.
     */
    private val loadTracker = InlineAdLoadTracker()

    /**
     * Missing or wrongly typed creation params fall back to an empty id and 0.0 sizes, and a 0.0
     * size later means fill the parent.
     */
    private var adId: String = param["adId"] as? String ?: ""
    private var viewWidth: Double = (param["viewWidth"] as? Number)?.toDouble() ?: 0.0
    private var viewHeight: Double = (param["viewHeight"] as? Number)?.toDouble() ?: 0.0

    init {
        mContainer = FrameLayout(activity)
        channel = MethodChannel(
            messenger,
            FlutterAdConfig.inlineViewChannelName("com.zenriria.flutter_plugin/BannerAdView", viewId)
        )
        // Layout params are applied before the handler is attached, so the container has its
        // initial size before any Dart call can be handled.
        updateContainerLayout()
        channel?.setMethodCallHandler(this)
    }

    override fun getView(): View {
        return mContainer ?: FrameLayout(activity)
    }

    override fun dispose() {
        // Teardown runs only while the tracker does not report the view disposed, so a platform
        // dispose that follows a disposeView call repeats none of these steps.
        if (!loadTracker.isDisposed) {
            loadTracker.dispose()
            clearLoadedAd()
            channel?.setMethodCallHandler(null)
            channel = null

            // A container without a ViewGroup parent is left as it is.
            mContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAd" -> {
                // Arguments are merged before loading, so one loadAd call can change the ad id and
                // size. Success is returned once the load is started, and load failures arrive
                // later as onError events.
                updateFromArguments(call.arguments)
                loadBannerAd()
                result.success(null)
            }
            "disposeView" -> {
                dispose()
                result.success(null)
            }
            "updateSize" -> {
                updateFromArguments(call.arguments)
                // updateSize only relays out the container and does not reload the ad.
                updateContainerLayout()
                result.success(null)
            }
            "clearAd" -> {
                clearLoadedAd()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun clearLoadedAd() {
        yfBannerAd = null
        mContainer?.removeAllViews()
    }

    private fun updateFromArguments(arguments: Any?) {
        // Non-map arguments are ignored. Within a map, absent or mistyped keys keep their previous
        // values, and any Number is accepted for sizes.
        val values = arguments as? Map<*, *> ?: return
        (values["adId"] as? String)?.let { adId = it }
        (values["viewWidth"] as? Number)?.let { viewWidth = it.toDouble() }
        (values["viewHeight"] as? Number)?.let { viewHeight = it.toDouble() }
    }

    private fun loadBannerAd() {
        if (loadTracker.isDisposed) {
            return
        }

        // A blank id reports error code 0 over the channel instead of calling the SDK.
        if (adId.isBlank()) {
            emitError(0, "广告位ID不能为空")
            return
        }

        // Clearing first empties the container, so the new ad's views are not added on top of the
        // old ones.
        clearLoadedAd()
        val loadToken = loadTracker.nextLoadToken()
        // A negative token means this load must not start, so no ad object is built.
        if (loadToken < 0) {
            return
        }

        val adParam = YFAdBuilder.Builder().setAdId(adId).build()
        // The SDK gets the container itself and a listener bound to this load's token.
        yfBannerAd = YFBannerAd(adParam, activity, mContainer, createListener(loadToken))
    }

    private fun updateContainerLayout() {
        val width = resolveDimension(viewWidth)
        val height = resolveDimension(viewHeight)

        mContainer?.layoutParams = FrameLayout.LayoutParams(width, height)
        // MATCH_PARENT is negative, so a side that fills the parent gets a minimum of 0.
        mContainer?.minimumWidth = if (width > 0) width else 0
        mContainer?.minimumHeight = if (height > 0) height else 0
        mContainer?.requestLayout()
    }

    // Converts dp to px; a non-positive size fills the parent.
    private fun resolveDimension(value: Double): Int {
        if (value <= 0.0) {
            return ViewGroup.LayoutParams.MATCH_PARENT
        }

        // The product is truncated toward zero: 100 dp at density 2.75 gives 275 px, while 0.2 dp
        // at density 2.0 gives 0, which is raised to 1 px.
        val pixel = (value * activity.resources.displayMetrics.density).toInt()
        return if (pixel < 1) 1 else pixel
    }

    private fun createListener(loadToken: Int) = object : YFBannerAdListener {
        override fun onLoaded() {
            // Every callback checks the token it was created with, so events from a load the
            // tracker no longer reports as active are dropped.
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
                // A null error, or null fields, become code 0 and a fixed fallback message.
                emitError(error?.code ?: 0, error?.msg ?: "未知原因")
            }
        }
    }

    private fun emit(method: String, arguments: Any?) {
        // Events are suppressed after disposal even if the SDK still calls back.
        if (!loadTracker.isDisposed) {
            channel?.invokeMethod(method, arguments)
        }
    }

    private fun emitError(code: Int, message: String) {
        // Banner error payloads carry only code and message.
        emit("onError", mapOf("code" to code, "message" to message))
    }
}
