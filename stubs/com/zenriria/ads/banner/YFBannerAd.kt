// Stand-in for the ad SDK's banner ad (an ad service, not rebuilt here).
package com.zenriria.ads.banner

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.YFPlaceholderAd
import com.zenriria.listener.YFBannerAdListener

class YFBannerAd(adBuilder: YFAdBuilder, activity: Activity, container: ViewGroup?, listener: YFBannerAdListener) :
    YFPlaceholderAd(adBuilder, activity, container, listener, "Banner ad", Color.rgb(21, 101, 192))
