/*
 * Maps storage entities to and from SQLite rows. The write methods build ContentValues keyed by
 * column name, and the read methods read Cursor columns by position. Every value, details, payload
 * or msg field is encrypted with CryptoHelper on write and decrypted on read. Both directions use
 * the context and SdkInstance given at construction. Names, times, flags and keys are stored as
 * plain values.
 */
package storage.mapping

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import ei.DeviceAttribute
import model.SdkInstance
import ii.AttributeEntity
import ii.BatchEntity
import ii.DataPointEntity
import ii.InboxEntity
import ii.KeyValueEntity
import org.json.JSONObject
import yi.CryptoHelper

internal class EntityMapper(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    /**
     * Column 0 is the id and column 1 the encrypted payload. The JSONObject constructor throws
     * JSONException if the decrypted text is not valid JSON.
     */
    fun batchEntityFromCursor(cursor: Cursor) = BatchEntity(
        id = cursor.getLong(0),
        payload = JSONObject(CryptoHelper.decrypt(context, sdkInstance, cursor.getString(1)))
    )

    /**
     * Column 0 is skipped, and the entity gets no id. Name, value, last tracked time and data type
     * come from columns 1 to 4.
     */
    fun attributeFromCursor(cursor: Cursor): AttributeEntity {
        return AttributeEntity(
            name = cursor.getString(1),
            value = CryptoHelper.decrypt(context, sdkInstance, cursor.getString(2)),
            lastTrackedTime = cursor.getLong(3),
            dataType = cursor.getString(4)
        )
    }

    fun attributeToContentValues(attribute: AttributeEntity): ContentValues {
        return ContentValues().apply {
            put("name", attribute.name)
            put("value", CryptoHelper.encrypt(context, sdkInstance, attribute.value))
            put("last_tracked_time", attribute.lastTrackedTime)
            put("datatype", attribute.dataType)
        }
    }

    fun batchEntityToContentValues(batchEntity: BatchEntity): ContentValues {
        return ContentValues().apply {
            // An id of -1 leaves "_id" out of the values. Any other id, such as 42, is written as
            // "_id" = 42.
            if (batchEntity.id != -1L) {
                put("_id", batchEntity.id)
            }
            // The payload is serialised with toString before encryption. batchEntityFromCursor
            // reverses this by parsing the decrypted text back into a JSONObject.
            put("batch_data", CryptoHelper.encrypt(context, sdkInstance, batchEntity.payload.toString()))
        }
    }

    fun dataPointToContentValues(dataPoint: DataPointEntity): ContentValues {
        return ContentValues().apply {
            if (dataPoint.id != -1L) {
                put("_id", dataPoint.id)
            }
            put("gtime", dataPoint.gtime)
            put("details", CryptoHelper.encrypt(context, sdkInstance, dataPoint.details))
        }
    }

    /**
     * No "_id" key is written here, so only the name and the encrypted value go into the row.
     */
    fun deviceAttributeToContentValues(deviceAttribute: DeviceAttribute): ContentValues {
        return ContentValues().apply {
            put("attribute_name", deviceAttribute.name)
            put("attribute_value", CryptoHelper.encrypt(context, sdkInstance, deviceAttribute.value))
        }
    }

    /**
     * Only "msg" is encrypted. The time, clicked flag, ttl, tag and campaign id are stored as
     * given.
     */
    fun inboxEntityToContentValues(inboxEntity: InboxEntity) = ContentValues().apply {
        if (inboxEntity.id != -1L) {
            put("_id", inboxEntity.id)
        }
        put("msg", CryptoHelper.encrypt(context, sdkInstance, inboxEntity.msg))
        put("gtime", inboxEntity.gtime)
        put("msgclicked", inboxEntity.msgClicked)
        put("msgttl", inboxEntity.ttl)
        put("msg_tag", inboxEntity.msgTag)
        put("campaign_id", inboxEntity.campaignId)
    }

    fun keyValueToContentValues(entity: KeyValueEntity): ContentValues {
        return ContentValues().apply {
            if (entity.id != -1L) {
                put("_id", entity.id)
            }
            put("key", entity.key)
            put("value", CryptoHelper.encrypt(context, sdkInstance, entity.value))
            put("timestamp", entity.timestamp)
        }
    }

    fun dataPointFromCursor(cursor: Cursor): DataPointEntity {
        return DataPointEntity(
            id = cursor.getLong(0),
            gtime = cursor.getLong(1),
            details = CryptoHelper.decrypt(context, sdkInstance, cursor.getString(2))
        )
    }

    /**
     * Column 0 is skipped. Name and the encrypted value are read from columns 1 and 2.
     */
    fun deviceAttributeFromCursor(cursor: Cursor): DeviceAttribute {
        return DeviceAttribute(
            name = cursor.getString(1),
            value = CryptoHelper.decrypt(context, sdkInstance, cursor.getString(2))
        )
    }

    /**
     * Only the value column is decrypted. Id, key and timestamp are read as stored.
     */
    fun keyValueFromCursor(cursor: Cursor): KeyValueEntity {
        return KeyValueEntity(
            id = cursor.getLong(0),
            key = cursor.getString(1),
            value = CryptoHelper.decrypt(context, sdkInstance, cursor.getString(2)),
            timestamp = cursor.getLong(3)
        )
    }
}
