package inappaction

import action.BaseAction
import types.ActionType

open class InAppAction(actionType: ActionType) : BaseAction(actionType)

class NavigationAction(val navigationUrl: String) : InAppAction(ActionType.NAVIGATE)

/**
 * An action whose content comes from the template, e.g. the text to copy.
 */
class TemplateAction(actionType: ActionType) : InAppAction(actionType) {

    var content: String? = null
        private set

    fun applyContent(content: String) {
        this.content = content
    }
}
