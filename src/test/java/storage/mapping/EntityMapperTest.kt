/*
 * Tests EntityMapper, which converts storage entities to ContentValues and reads them back from
 * cursor rows. Each entity is written, placed in a one-row MatrixCursor with its columns in table
 * order, and read back to an equal entity. Value columns are checked not to hold the plain text,
 * while keys and metadata stay readable. Entities with id -1 produce no _id column, and real ids
 * are kept.
 */
package storage.mapping

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import ei.DeviceAttribute
import ii.AttributeEntity
import ii.BatchEntity
import ii.DataPointEntity
import ii.InboxEntity
import ii.KeyValueEntity
import model.SdkInstance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntityMapperTest {

    /**
     * The mapper is bound to the application context and to a fixed SdkInstance for all
     * conversions.
     */
    private val mapper = EntityMapper(RuntimeEnvironment.getApplication(), SdkInstance("mapper-app"))

    /** A one-row cursor with the table's columns in order, id first, filled from the values. */
    private fun row(values: ContentValues, vararg columns: String): Cursor =
        MatrixCursor(columns).apply { addRow(columns.map { values.get(it) }); moveToFirst() }

    @Test
    fun entitiesRoundTripThroughEncryptedRows() {
        val attribute = AttributeEntity("city", "Berlin", 1000L, "string")
        val attributeValues = mapper.attributeToContentValues(attribute)
        // AttributeEntity carries no id, so _id 7 is added only to fill the cursor's first column.
        assertEquals(attribute, mapper.attributeFromCursor(row(attributeValues.apply { put("_id", 7L) }, "_id", "name", "value", "last_tracked_time", "datatype")))

        val keyValue = KeyValueEntity(3L, "token", "secret", 2000L)
        val keyValueValues = mapper.keyValueToContentValues(keyValue)
        // A key-value entity with id 3 writes its own _id, so its values fill the row directly.
        assertEquals(keyValue, mapper.keyValueFromCursor(row(keyValueValues, "_id", "key", "value", "timestamp")))

        val dataPoint = DataPointEntity(4L, 3000L, "{\"event\":\"open\"}")
        assertEquals(dataPoint, mapper.dataPointFromCursor(row(mapper.dataPointToContentValues(dataPoint), "_id", "gtime", "details")))

        val attributeRow = mapper.deviceAttributeToContentValues(DeviceAttribute("model", "pixel"))
        assertEquals(DeviceAttribute("model", "pixel"), mapper.deviceAttributeFromCursor(row(attributeRow.apply { put("_id", 1L) }, "_id", "attribute_name", "attribute_value")))

        val batch = BatchEntity(5L, JSONObject().put("points", 2))
        // Only the id and payload text are compared, since JSONObject has no value equality.
        val batchBack = mapper.batchEntityFromCursor(row(mapper.batchEntityToContentValues(batch), "_id", "batch_data"))
        assertEquals(5L, batchBack.id)
        assertEquals(batch.payload.toString(), batchBack.payload.toString())

        // The stored values differ from the plain text, but the "key" column is kept as written.
        assertNotEquals("Berlin", attributeValues.getAsString("value"))
        assertNotEquals("secret", keyValueValues.getAsString("value"))
        assertEquals("token", keyValueValues.getAsString("key"))
    }

    @Test
    fun newEntitiesLeaveTheIdOutAndInboxEncryptsOnlyTheMessage() {
        // An id of -1 marks a new row, so _id is left out. Only "msg" is altered.
        val inbox = mapper.inboxEntityToContentValues(InboxEntity(-1L, "hello", 10L, 1, 20L, "promo", "c1"))
        assertFalse(inbox.containsKey("_id"))
        assertNotEquals("hello", inbox.getAsString("msg"))
        // All inbox columns other than the message keep their values unchanged.
        assertEquals(listOf(10L, 1, 20L, "promo", "c1"), listOf("gtime", "msgclicked", "msgttl", "msg_tag", "campaign_id").map { inbox.get(it) })
        // A real id of 42 is written to _id.
        assertEquals(42L, mapper.inboxEntityToContentValues(InboxEntity(42L, "hello", 10L, 1, 20L, "promo", "c1")).getAsLong("_id"))
        assertFalse(mapper.keyValueToContentValues(KeyValueEntity(-1L, "k", "v", 1L)).containsKey("_id"))
        assertFalse(mapper.dataPointToContentValues(DataPointEntity(-1L, 1L, "d")).containsKey("_id"))
        assertFalse(mapper.batchEntityToContentValues(BatchEntity(-1L, JSONObject())).containsKey("_id"))
    }
}
