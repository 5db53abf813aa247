package types

enum class InAppPosition { TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT }

enum class ActionType { DISMISS, NAVIGATE, COPY_TEXT }
