package core

import types.InAppPosition
import java.util.concurrent.ConcurrentHashMap

/**
 * Which positions hold a nudge: in memory and as recorded. Removing a position from either frees it.
 */
object NudgeCache {

    private val inMemory = ConcurrentHashMap.newKeySet<InAppPosition>()
    private val recorded = ConcurrentHashMap.newKeySet<InAppPosition>()

    fun isPositionTaken(position: InAppPosition) = position in inMemory && position in recorded

    fun addPosition(position: InAppPosition) {
        inMemory.add(position)
        recorded.add(position)
    }

    fun removeFromCache(position: InAppPosition) {
        inMemory.remove(position)
    }

    fun removeFromStorage(position: InAppPosition) {
        recorded.remove(position)
    }
}
