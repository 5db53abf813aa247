package action

import types.ActionType

abstract class BaseAction(val actionType: ActionType)
