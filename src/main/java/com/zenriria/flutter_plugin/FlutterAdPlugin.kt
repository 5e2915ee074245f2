/*
 * Registers one platform-view factory per view type when attached to the engine, and keeps the
 * host's activity for those factories while attached to one. Each factory wraps a view constructor
 * and calls it with the current activity, the engine's messenger, the view id and the creation
 * params. The activity is read at each create call, not at registration. A view can therefore be
 * created only after onAttachedToActivity and before the next detach, and a config-change detach
 * clears the activity just as a full detach does.
 */
package com.zenriria.flutter_plugin

import android.app.Activity
import android.content.Context
import com.zenriria.flutter_plugin.banner.BannerAdView
import com.zenriria.flutter_plugin.epressNativeView.ExpressNativeView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * The plugin class that the Flutter host loads. It registers one platform-view factory for each
 * view type; the factories create their views with the activity the plugin is attached to.
 */
class FlutterAdPlugin : FlutterPlugin, ActivityAware {
    /**
     * Set by onAttachedToActivity and cleared by onDetachedFromActivity; AdViewFactory reads it on
     * every create, so it must be set by then.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val registry = binding.platformViewRegistry
        val messenger = binding.binaryMessenger
        // The registry keeps the first factory for a view type, so attaching this plugin twice to
        // one registry leaves the first factories in place.
        registry.registerViewFactory("com.zenriria.flutter_plugin/BannerAdView", AdViewFactory(messenger, ::BannerAdView))
        registry.registerViewFactory(
            "com.zenriria.flutter_plugin/NativeExpressAdView",
            AdViewFactory(messenger, ::ExpressNativeView)
        )
    }

    /**
     * Nothing is unregistered here, so the factories stay in the registry after detaching.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Clears the activity, so a view created between this and the reattach fails the check in
     * create.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * An inner class, so each create sees the plugin's activity at that moment rather than at
     * registration.
     */
    private inner class AdViewFactory(
        private val messenger: BinaryMessenger,
        private val createView: (Activity, BinaryMessenger, Int, Map<String, Any>) -> PlatformView,
    ) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
        // The creation params map carries "adId", "viewWidth" and "viewHeight".
        @Suppress("UNCHECKED_CAST")
        override fun create(context: Context?, viewId: Int, args: Any?): PlatformView =
            createView(checkNotNull(activity) { "FlutterAdPlugin is not attached to an activity" }, messenger, viewId,
                args as? Map<String, Any> ?: emptyMap())
    }
}
