package ii

import org.json.JSONObject

// An id of -1 marks an entity that has no row yet.

data class AttributeEntity(val name: String, val value: String, val lastTrackedTime: Long, val dataType: String)

data class BatchEntity(val id: Long, val payload: JSONObject)

data class DataPointEntity(val id: Long, val gtime: Long, val details: String)

data class InboxEntity(
    val id: Long,
    val msg: String,
    val gtime: Long,
    val msgClicked: Int,
    val ttl: Long,
    val msgTag: String,
    val campaignId: String
)

data class KeyValueEntity(val id: Long, val key: String, val value: String, val timestamp: Long)
