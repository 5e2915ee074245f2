// Stand-in for the ad SDK's ad request and loading (an ad service, not rebuilt here): an ad loads as
// soon as it is made, into one plain placeholder.
package com.zenriria.ads

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zenriria.listener.AdError
import com.zenriria.listener.YFAdListener

class YFAdBuilder private constructor(val adId: String) {
    class Builder {
        private var adId = ""

        fun setAdId(adId: String) = apply { this.adId = adId }

        fun build() = YFAdBuilder(adId)
    }
}

/**
 * The stand-in's common part of both ad kinds. With no container, or an activity that is finishing or
 * destroyed, it reports an error; else it puts a solid [color] ad with a word and a close control into
 * the container, and reports loaded then exposure. A click on the ad reports a click; a click on the
 * close control removes the ad and reports the close.
 */
open class YFPlaceholderAd(
    adBuilder: YFAdBuilder,
    activity: Activity,
    container: ViewGroup?,
    listener: YFAdListener,
    word: String,
    color: Int,
) {
    init {
        if (container == null) {
            listener.onError(AdError(1001, "no container"))
        } else if (activity.isFinishing || activity.isDestroyed) {
            listener.onError(AdError(1002, "activity is finishing or destroyed"))
        } else {
            val ad = FrameLayout(activity)
            ad.addView(label(activity, "$word ${adBuilder.adId}", color).apply {
                setOnClickListener { listener.onClick() }
            })
            ad.addView(label(activity, "Close", Color.DKGRAY).apply {
                setOnClickListener {
                    container.removeView(ad)
                    listener.onClose()
                }
            }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
            container.addView(ad, -1, -1)
            listener.onLoaded()
            listener.onExposure()
        }
    }

    private fun label(activity: Activity, text: String, color: Int) = TextView(activity).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
    }
}
