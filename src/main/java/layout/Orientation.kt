package layout

enum class Orientation { VERTICAL, HORIZONTAL }
