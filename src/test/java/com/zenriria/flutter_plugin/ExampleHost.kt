/*
 * Plays both the Flutter host and Dart as a Robolectric test and only prints, with no assertions.
 * It attaches a plugin to a registry and to a messenger that prints every call reaching Dart. It
 * then creates one view per type, with ids 0 and 1. To each it sends loadAd, updateSize, clearAd
 * and disposeView in that order, and after each call it prints the container's size, child count
 * and whether it is still attached.
 */
package com.zenriria.flutter_plugin

import android.app.Activity
import android.view.ViewGroup
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example: plays the Flutter host's and Dart's part for both views and prints what reaches Dart.
 * Run it with `mvn -q test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // setup() brings the activity to a live state, so loads do not fail with the activity
        // error.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val messenger = BinaryMessenger { channel, call -> println("Dart <- $channel ${call.method} ${call.arguments}") }
        val registry = PlatformViewRegistry()
        FlutterAdPlugin().apply {
            onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger, registry))
            onAttachedToActivity(object : ActivityPluginBinding {
                override val activity = activity
            })
        }
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = println("  success")
            override fun notImplemented() = println("  notImplemented")
        }
        // The index is both the view id and the channel suffix, so the banner is view 0 with
        // height 50 and the native express view is view 1 with height 50 + 200 = 250.
        for ((id, viewType) in listOf("com.zenriria.flutter_plugin/BannerAdView", "com.zenriria.flutter_plugin/NativeExpressAdView").withIndex()) {
            val view = registry.getFactory(viewType)!!.create(activity, id, mapOf("adId" to "demo-$id", "viewWidth" to 320, "viewHeight" to 50 + 200 * id))
            val container = view.getView() as ViewGroup
            activity.addContentView(container, container.layoutParams)
            // The state is printed after each call on the same container, so after disposeView it
            // shows whether the view was detached.
            fun send(method: String, args: Any? = null) {
                println("Dart -> ${viewType}_$id $method ${args ?: ""}")
                messenger.send("${viewType}_$id", MethodCall(method, args), result)
                println("  container ${container.layoutParams.width}x${container.layoutParams.height} px, ${container.childCount} child(ren), attached: ${container.parent != null}")
            }
            send("loadAd")
            // Only the banner is tapped; reaching its body relies on loadAd having put the ad into
            // the container.
            if (id == 0) {
                println("tap the banner ad")
                (container.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
            }
            send("updateSize", mapOf("viewWidth" to 300, "viewHeight" to 60))
            send("clearAd")
            send("disposeView")
        }
    }
}
