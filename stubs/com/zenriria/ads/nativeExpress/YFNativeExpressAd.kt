// Stand-in for the ad SDK's native express ad (an ad service, not rebuilt here).
package com.zenriria.ads.nativeExpress

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.YFPlaceholderAd
import com.zenriria.listener.YFNativeAdListener

class YFNativeExpressAd(adBuilder: YFAdBuilder, activity: Activity, container: ViewGroup?, listener: YFNativeAdListener) :
    YFPlaceholderAd(adBuilder, activity, container, listener, "Native ad", Color.rgb(46, 125, 50))
