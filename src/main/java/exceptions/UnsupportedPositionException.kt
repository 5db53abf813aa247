package exceptions

class UnsupportedPositionException(message: String) : Exception(message)
