package com.zenriria.flutter_plugin

object FlutterAdConfig {
    /** Each inline view talks to Dart over its own channel, named from its view type and view id. */
    fun inlineViewChannelName(viewType: String, viewId: Int): String = "${viewType}_$viewId"
}
