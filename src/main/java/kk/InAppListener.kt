package kk

import lk.InAppMessageData

fun interface InAppListener {
    fun onShown(data: InAppMessageData)
}

fun interface InAppDismissListener {
    fun onDismiss(data: InAppMessageData)
}

interface SelfHandledListener {
    fun onSelfHandledAvailable(data: InAppMessageData)

    /**
     * data is null when no self handled campaign could be had.
     */
    fun onFailure(data: InAppMessageData?)
}
