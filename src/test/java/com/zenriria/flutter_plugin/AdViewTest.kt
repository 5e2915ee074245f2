/*
 * Runs the same cases against both registered view types, with each row giving the view type, the
 * class the factory must return and the extra entries expected in error payloads. Each case builds
 * a plugin over a registry and a messenger, then creates view 7 and adds its container to a live
 * Robolectric activity. It then plays Dart by sending calls on the view's channel, "<viewType>_7",
 * and checks the container's children and size. It also checks the calls the view sends back on
 * that channel, in order.
 */
package com.zenriria.flutter_plugin

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.flutter_plugin.banner.BannerAdView
import com.zenriria.flutter_plugin.epressNativeView.ExpressNativeView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Both views, made by the plugin's factories and called on their channels as Dart would. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class AdViewTest(private val viewType: String, private val viewClass: Class<*>, private val errorExtras: Map<String, Any>) {
    /**
     * The banner's errors carry no extra entries, while the native express view's also name its
     * adType and onAdMethod; "{0}" labels each run by view type.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun views() = listOf(
            arrayOf("com.zenriria.flutter_plugin/BannerAdView", BannerAdView::class.java, emptyMap<String, Any>()),
            arrayOf(
                "com.zenriria.flutter_plugin/NativeExpressAdView",
                ExpressNativeView::class.java,
                mapOf("adType" to "ExpressNativeView", "onAdMethod" to "onError")
            ),
        )
    }

    /**
     * Set up and live, so ads can load; the failure test finishes it to get the activity error.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val toDart = mutableListOf<MethodCall>()
    /**
     * Keeps only calls sent on view 7's own channel, whose name is built as in
     * FlutterAdConfig.inlineViewChannelName.
     */
    private val messenger = BinaryMessenger { channel, call -> if (channel == "${viewType}_7") toDart += call }

    /**
     * The defaults give the 320 by 50 size that most cases expect back.
     */
    private fun create(params: Map<String, Any> = mapOf("adId" to "slot-1", "viewWidth" to 320, "viewHeight" to 50)): PlatformView {
        val registry = PlatformViewRegistry()
        FlutterAdPlugin().apply {
            onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger, registry))
            onAttachedToActivity(object : ActivityPluginBinding {
                override val activity = this@AdViewTest.activity
            })
        }
        // Adding the container to the activity gives it a parent, which the dispose test expects
        // to be removed.
        return registry.getFactory(viewType)!!.create(activity, 7, params).also { activity.addContentView(it.getView(), it.getView().layoutParams) }
    }

    /**
     * The messenger answers synchronously, so answer is set before returning; "none" means the
     * handler answered neither way.
     */
    private fun call(method: String, args: Any? = null): String {
        var answer = "none"
        messenger.send("${viewType}_7", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    private fun events() = toDart.map { it.method }

    private fun container(view: PlatformView) = view.getView() as FrameLayout

    /**
     * The ad's first child is its clickable body and its second is the close control.
     */
    private fun adOf(view: PlatformView) = container(view).getChildAt(0) as ViewGroup

    /**
     * Layout params must match exactly, but minimum sizes clamp negatives to 0, so MATCH_PARENT
     * (-1) expects a minimum of 0.
     */
    private fun assertSize(view: PlatformView, width: Int, height: Int) {
        val container = container(view)
        assertEquals(listOf(width, height), listOf(container.layoutParams.width, container.layoutParams.height))
        assertEquals(listOf(maxOf(width, 0), maxOf(height, 0)), listOf(container.minimumWidth, container.minimumHeight))
    }

    @Test
    fun startRegistersBothTypesAndSizesTheContainer() {
        val view = create()
        assertTrue(viewClass.isInstance(view))
        assertSize(view, 320, 50)
    }

    @Test
    fun loadAdShowsTheAdAndReportsItsEvents() {
        val view = create()
        assertEquals("success", call("loadAd"))
        assertEquals(1, container(view).childCount)
        assertEquals(listOf("onLoaded", "onExposure"), events())
        // The body's click should report onClick; the close control's click should report onClose
        // and remove the ad.
        adOf(view).getChildAt(0).performClick()
        adOf(view).getChildAt(1).performClick()
        assertEquals(listOf("onLoaded", "onExposure", "onClick", "onClose"), events())
        assertEquals(0, container(view).childCount)
    }

    @Test
    fun updateSizeFollowsTheNewSizeAndKeepsAnAbsentOne() {
        val view = create()
        // 100.5 is expected as 100 px at the default density, and the absent height stays 50.
        assertEquals("success", call("updateSize", mapOf("viewWidth" to 100.5)))
        assertSize(view, 100, 50)
    }

    @Test
    fun clearAdEmptiesTheContainer() {
        val view = create()
        call("loadAd")
        assertEquals("success", call("clearAd"))
        assertEquals(0, container(view).childCount)
    }

    /**
     * After disposeView the container must have no parent, and after dispose the channel is gone.
     * A later loadAd then answers notImplemented and the old ad's click sends nothing.
     */
    @Test
    fun disposeDetachesAndSilencesTheView() {
        val view = create()
        call("loadAd")
        val ad = adOf(view).getChildAt(0)
        assertEquals("success", call("disposeView"))
        assertNull(view.getView().parent)
        view.dispose()
        ad.performClick()
        assertEquals("notImplemented", call("loadAd"))
        assertEquals(listOf("onLoaded", "onExposure"), events())
    }

    @Test
    fun blankIdAndAdFailureReportErrors() {
        // The blank " " id should fail with code 0. After finish(), a valid id should fail with
        // 1002 from the ad loader.
        create(mapOf("adId" to " "))
        call("loadAd")
        activity.finish()
        call("loadAd", mapOf("adId" to "slot-1"))
        // Each payload is errorExtras plus code and message, so the banner's payload holds only
        // those two.
        assertEquals(
            listOf(
                errorExtras + mapOf("code" to 0, "message" to "广告位ID不能为空"),
                errorExtras + mapOf("code" to 1002, "message" to "activity is finishing or destroyed"),
            ),
            toDart.map { assertEquals("onError", it.method); it.arguments }
        )
    }

    /**
     * A second load should replace the first ad, leaving one child and silencing the earlier ad's
     * click.
     */
    @Test
    fun reloadSilencesTheEarlierAd() {
        val view = create()
        call("loadAd")
        val earlier = adOf(view).getChildAt(0)
        call("loadAd", mapOf("adId" to "slot-2"))
        assertEquals(1, container(view).childCount)
        earlier.performClick()
        adOf(view).getChildAt(0).performClick()
        assertEquals(listOf("onLoaded", "onExposure", "onLoaded", "onExposure", "onClick"), events())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dpBecomePixelsAtTheScreenDensity() {
        // At xhdpi, 0.3 dp is expected as 1 px, not 0, and 50.4 dp as 100 px.
        val view = create(mapOf("viewWidth" to 0.3, "viewHeight" to 50.4))
        assertSize(view, 1, 100)
        // A width of -1 and a height of 0 are both expected to become MATCH_PARENT.
        call("updateSize", mapOf("viewWidth" to -1, "viewHeight" to 0))
        assertSize(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @Test
    fun partialLoadArgumentsKeepEarlierValues() {
        val view = create()
        // Only the width changes, to 200; the height stays 50, and a non-map updateSize changes
        // nothing.
        call("loadAd", mapOf("viewWidth" to 200))
        assertEquals(listOf("onLoaded", "onExposure"), events())
        call("updateSize", "not a map")
        assertSize(view, 200, 50)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        create()
        // Any method outside the handled set answers notImplemented.
        assertEquals("notImplemented", call("showAd"))
    }
}
