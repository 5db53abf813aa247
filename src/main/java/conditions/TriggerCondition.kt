package conditions

import org.json.JSONObject

class TriggerCondition(private val actionName: String, private val attributes: JSONObject?) {
    fun actionName() = actionName
    fun attributes() = attributes
}

class ConditionGroup(private val conditions: List<TriggerCondition>) {
    fun conditions() = conditions
}
