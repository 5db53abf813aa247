package sj

/**
 * Holds the opt-out that applies to every instance.
 */
class InAppController private constructor() {

    @Volatile
    private var optedOut = false

    fun setOptedOut(flag: Boolean) {
        optedOut = flag
    }

    fun isOptedOut() = optedOut

    companion object {

        private val instance = InAppController()

        fun getInstance() = instance
    }
}
