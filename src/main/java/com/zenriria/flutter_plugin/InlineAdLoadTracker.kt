package com.zenriria.flutter_plugin

/**
 * Tracks one inline view's loads, so that only the newest load's ad reaches Dart and nothing does
 * once the view is disposed.
 */
class InlineAdLoadTracker {
    private var currentToken = 0

    var isDisposed = false
        private set

    /** Makes every earlier token inactive; negative once disposed. */
    fun nextLoadToken(): Int = if (isDisposed) -1 else ++currentToken

    fun isActive(token: Int): Boolean = !isDisposed && token == currentToken

    fun dispose() {
        isDisposed = true
    }
}
