/*
 * Converts trigger conditions and condition groups to JSON, with each group condition serialized
 * by triggerToJson and nested under primary_condition.included_filters.filters.
 */
package app.trigger.json

import conditions.ConditionGroup
import conditions.TriggerCondition
import org.json.JSONArray
import org.json.JSONObject

object TriggerJson {
    /**
     * Returns a trigger condition as JSON.
     */
    fun triggerToJson(triggerCondition: TriggerCondition): JSONObject {
        return JSONObject().apply {
            put("action_name", triggerCondition.actionName())
            val attrs = triggerCondition.attributes()
            // Null and empty attributes both become a new empty object, so "attributes" is always
            // a JSON object.
            put("attributes", if (attrs != null && attrs.length() != 0) attrs else JSONObject())
        }
    }

    /**
     * Returns a trigger condition group as JSON, or null when there is no group.
     */
    fun conditionGroupToJson(conditionGroup: ConditionGroup?): JSONObject? {
        // A null group yields null rather than an object with an empty filter list.
        val group = conditionGroup ?: return null
        return JSONObject().apply {
            val triggerJson = JSONArray()

            // An empty group still produces an empty "filters" array.
            for (cond in group.conditions()) {
                triggerJson.put(triggerToJson(cond))
            }

            put(
                "primary_condition",
                JSONObject()
                    .put(
                        "included_filters",
                        JSONObject()
                            .put("filters", triggerJson)
                    )
            )
        }
    }
}
