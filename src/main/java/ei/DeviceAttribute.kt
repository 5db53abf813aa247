package ei

data class DeviceAttribute(val name: String, val value: String)
