package app.trigger.json

import conditions.ConditionGroup
import conditions.TriggerCondition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriggerJsonTest {

    @Test
    fun conditionsAndGroupsBecomeJson() {
        val attributes = JSONObject().put("product", "shoe")
        val group = ConditionGroup(
            listOf(
                TriggerCondition("added_to_cart", attributes),
                TriggerCondition("app_opened", null),
                TriggerCondition("searched", JSONObject())
            )
        )

        val filters = TriggerJson.conditionGroupToJson(group)!!
            .getJSONObject("primary_condition").getJSONObject("included_filters").getJSONArray("filters")

        assertEquals(
            """[{"action_name":"added_to_cart","attributes":{"product":"shoe"}},""" +
                """{"action_name":"app_opened","attributes":{}},{"action_name":"searched","attributes":{}}]""",
            filters.toString()
        )
        assertEquals(
            """{"primary_condition":{"included_filters":{"filters":[]}}}""",
            TriggerJson.conditionGroupToJson(ConditionGroup(emptyList())).toString()
        )
        assertNull(TriggerJson.conditionGroupToJson(null))
    }
}
