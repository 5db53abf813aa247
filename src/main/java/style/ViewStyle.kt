package style

/**
 * Height and width in percent of the parent; a height of -2.0 wraps the content.
 */
data class ViewStyle(val height: Double, val width: Double)
