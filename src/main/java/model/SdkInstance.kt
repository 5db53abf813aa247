package model

import logging.Logger

/**
 * One SDK instance, registered by an app for its app ID.
 */
class SdkInstance(val appId: String) {
    val logger = Logger()
}

data class ViewDimension(val width: Int, val height: Int)
