// Stand-in for the ad SDK's listeners and error (an ad service, not rebuilt here).
package com.zenriria.listener

class AdError(val code: Int, val msg: String)

/** The stand-in's common base of both listeners. */
interface YFAdListener {
    fun onLoaded()

    fun onExposure()

    fun onClick()

    fun onClose()

    fun onError(error: AdError?)
}

interface YFBannerAdListener : YFAdListener

interface YFNativeAdListener : YFAdListener
