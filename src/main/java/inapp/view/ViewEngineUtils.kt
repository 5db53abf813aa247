/*
 * Shared helpers for in-app view engines that turn campaign style values into Android view
 * settings and clear campaign state. Percent-based widths, heights and margins go through
 * percentOfDimension, which scales a percent of a parent size and truncates to whole pixels. The
 * border, color and bitmap helpers scale dp values by the screen density and convert alpha
 * fractions to 0–255 channels. The non-intrusive helpers remove a nudge's position from the nudge
 * cache and its storage, then drop the campaign id from the module cache.
 */
package inapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import model.SdkInstance
import model.ViewDimension
import style.ViewStyle
import action.BaseAction
import types.InAppPosition
import core.InAppModuleManager
import core.NudgeCache
import exceptions.UnsupportedPositionException
import campaign.BorderStyle
import campaign.CampaignPayload
import campaign.NonIntrusivePayload
import campaign.RgbaColor
import campaign.PercentSpacing
import campaign.Spacing
import inappaction.NavigationAction
import inappaction.TemplateAction
import meta.InAppConfigMeta
import meta.NonIntrusiveConfigMeta
import layout.Orientation

private val TAG = "InApp_7.1.3_ViewEngineUtils"

/**
 * Changes each TemplateAction in place and returns the same list; actions of other types are left
 * untouched.
 */
internal fun applyContentToActions(actions: List<BaseAction>, content: String): List<BaseAction> {
    actions
        .asSequence()
        .filterIsInstance(TemplateAction::class.java)
        .forEach { action ->
            action.applyContent(content)
        }
    return actions
}

internal fun applyBackgroundClip(view: View, drawable: Drawable, templateType: String) {
    // The view's outline is taken from this background drawable, and clipToOutline clips the
    // view's content to that shape, for example to rounded corners.
    view.background = drawable
    view.outlineProvider = ViewOutlineProvider.BACKGROUND
    view.clipToOutline = true
}

/**
 * Returns the first NavigationAction in list order, or null when the list is null or holds none.
 */
internal fun findFirstAction(actions: List<BaseAction>?): NavigationAction? {
    actions ?: return null
    val navigationActions = actions.filterIsInstance(NavigationAction::class.java)
    return if (navigationActions.isNotEmpty())
        navigationActions[0]
    else
        null
}

internal fun generateBitmapFromRes(
    sdkInstance: SdkInstance,
    context: Context,
    resId: Int
): Bitmap? {
    return try {
        sdkInstance.logger.log {
            "$TAG generateBitmapFromRes(): will generate bitmap for resId: $resId"
        }
        // A resource that resolves to no drawable gives null without drawing.
        val imageDrawable: Drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // Bounds must match the bitmap size, or draw would not fill the canvas; a drawable with no
        // intrinsic size reports -1, so createBitmap throws and the catch returns null.
        imageDrawable.setBounds(
            0,
            0,
            imageDrawable.intrinsicWidth,
            imageDrawable.intrinsicHeight
        )
        val bitmap = Bitmap.createBitmap(
            imageDrawable.intrinsicWidth,
            imageDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        imageDrawable.draw(canvas)
        sdkInstance.logger.log {
            "$TAG generateBitmapFromRes(): generated bitmap for resId: $resId"
        }
        bitmap
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$TAG generateBitmapFromRes() : " }
        null
    }
}

@Suppress("SameParameterValue")
internal fun createBorderDrawable(border: BorderStyle, density: Float): GradientDrawable {
    // Applies the border to a fresh GradientDrawable.
    return applyBorder(border, GradientDrawable(), density)
}

internal fun applyBorder(
    border: BorderStyle,
    drawable: GradientDrawable,
    density: Float
): GradientDrawable {
    // The radius is in dp and is scaled by density: a radius of 8 at density 2.75 gives 22 px. A
    // zero radius leaves the drawable's corners unchanged.
    if (border.radius != 0.0) {
        drawable.cornerRadius = border.radius.toFloat() * density
    }

    // A stroke is drawn only when there is a color and a non-zero width; the scaled width is
    // truncated, so width 1.5 at density 2.0 gives 3 px and width 0.3 at density 1.0 gives 0.
    if (border.color != null && border.width != 0.0) {
        drawable.setStroke((border.width * density).toInt(), toColorInt(border.color))
    }

    return drawable
}

internal fun toColorInt(rgbaColor: RgbaColor): Int {
    // Alpha is a 0–1 fraction rounded to 0–255: 0.5 gives 127.5 + 0.5 = 128. Red, green and blue
    // are passed through as given.
    return Color.argb(
        (rgbaColor.alpha * 255 + 0.5f).toInt(),
        rgbaColor.red,
        rgbaColor.green,
        rgbaColor.blue
    )
}

internal fun scaleBitmap(imageBitmap: Bitmap, bitmapDimension: ViewDimension): Bitmap {
    // Filtering is on, so the scaled pixels are smoothed rather than sampled.
    return Bitmap.createScaledBitmap(
        imageBitmap,
        bitmapDimension.width,
        bitmapDimension.height,
        true
    )
}

internal fun resolveViewDimension(
    parentViewDimension: ViewDimension,
    viewStyle: ViewStyle
): ViewDimension {
    // Width is always a percent of the parent width: 80.0 of 1080 gives 864.
    val width = percentOfDimension(
        viewStyle.width,
        parentViewDimension.width
    )

    // A height of -2.0 marks wrap-content
    val height = if (viewStyle.height == -2.0) {
        // Returns the platform wrap-content constant instead of a pixel size.
        ViewGroup.LayoutParams.WRAP_CONTENT
    } else {
        percentOfDimension(
            percent = viewStyle.height,
            dimension = parentViewDimension.height
        )
    }
    return ViewDimension(width = width, height = height)
}

internal fun saveCampaignPayload(sdkInstance: SdkInstance, campaignPayload: CampaignPayload) {
    // Persists the payload through the module's data repository for this SDK instance.
    InAppModuleManager.dataManager(sdkInstance).repository()
        .storeCampaignPayload(campaignPayload)
}

internal fun clearNonIntrusiveCampaign(
    sdkInstance: SdkInstance,
    campaignPayload: CampaignPayload,
    removeFromCache: Boolean = false
) {
    sdkInstance.logger.log { "$TAG removeNonIntrusiveNudgeFromCache() : " }

    // Only non-intrusive campaigns are cleared; the cast below assumes a payload of this type is a
    // NonIntrusivePayload and throws ClassCastException otherwise.
    if (campaignPayload.campaignType() != "NON_INTRUSIVE") {
        return
    }
    val position = (campaignPayload as NonIntrusivePayload).position()

    // The in-memory nudge cache is cleared only on request, while storage and the module cache
    // entry are always cleared.
    if (removeFromCache) {
        NudgeCache.removeFromCache(position)
    }

    NudgeCache.removeFromStorage(position)

    InAppModuleManager.cache(sdkInstance).removeCampaign(campaignPayload.campaignId())
}

internal fun removeNonIntrusiveNudgeFromCache(sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta) {
    // Any other config meta type is ignored.
    if (inAppConfigMeta !is NonIntrusiveConfigMeta) {
        return
    }
    sdkInstance.logger.log {
        "$TAG removeNonIntrusiveNudgeFromCache() : $inAppConfigMeta"
    }

    // Unlike clearNonIntrusiveCampaign, this always clears both the in-memory cache and storage
    // for the position.
    NudgeCache.removeFromCache(inAppConfigMeta.position())

    NudgeCache.removeFromStorage(inAppConfigMeta.position())

    InAppModuleManager.cache(sdkInstance).removeCampaign(inAppConfigMeta.campaignId())
}

internal fun setGravityForOrientation(layoutParams: LinearLayout.LayoutParams, parentOrientation: Orientation) {
    // Only a vertical parent centers the child horizontally; any other orientation leaves the
    // gravity unchanged.
    if (Orientation.VERTICAL == parentOrientation) {
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
    }
}

internal fun setLayoutGravity(
    sdkInstance: SdkInstance,
    layoutParams: FrameLayout.LayoutParams,
    inAppPosition: InAppPosition
) {
    // Any UnsupportedPositionException from the lookup propagates to the caller.
    layoutParams.gravity = getLayoutGravityFromPosition(sdkInstance, inAppPosition)
}

@Throws(UnsupportedPositionException::class)
private fun getLayoutGravityFromPosition(sdkInstance: SdkInstance, inAppPosition: InAppPosition): Int {
    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPosition(): will try to provide gravity for position: $inAppPosition"
    }
    // The flags are OR-ed into one gravity value: for example, BOTTOM_LEFT becomes bottom plus
    // start. Positions other than these four throw.
    val gravity = when (inAppPosition) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
        else -> throw UnsupportedPositionException("Unsupported InApp position: $inAppPosition")
    }
    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPosition(): layout gravity: $gravity"
    }

    return gravity
}

internal fun transformMargin(sdkInstance: SdkInstance, viewDimension: ViewDimension, margin: PercentSpacing): Spacing {
    // Left and right margins are percents of the width, top and bottom of the height: a width of
    // 1000 and a left margin of 5.0 gives 50 px. A zero percent gives 0.
    val leftMargin: Int = if (margin.left == 0.0) 0 else percentOfDimension(margin.left, viewDimension.width)
    val rightMargin: Int = if (margin.right == 0.0) 0 else percentOfDimension(margin.right, viewDimension.width)
    val topMargin: Int = if (margin.top == 0.0) 0 else percentOfDimension(margin.top, viewDimension.height)
    val bottomMargin: Int = if (margin.bottom == 0.0) 0 else percentOfDimension(margin.bottom, viewDimension.height)

    val spacing = Spacing(leftMargin, rightMargin, topMargin, bottomMargin)
    sdkInstance.logger.log {
        "$TAG transformMargin() : Margin: $spacing"
    }
    return spacing
}

/**
 * The result is truncated toward zero: 33.3 percent of 100 gives 33.
 */
internal fun percentOfDimension(
    percent: Double,
    dimension: Int
): Int = (percent * dimension / 100).toInt()

internal fun addPaddingToLayout(
    padding: Int,
    containerLayout: RelativeLayout
) {
    // Zero padding leaves the layout unchanged.
    if (padding == 0) return
    val previousPadding = Spacing(
        containerLayout.paddingLeft,
        containerLayout.paddingRight,
        containerLayout.paddingTop,
        containerLayout.paddingBottom
    )
    // The same amount is added on every side on top of the existing padding, so repeated calls
    // accumulate: an existing 10 plus 4 gives 14.
    containerLayout.setPadding(
        previousPadding.left + padding,
        previousPadding.top + padding,
        previousPadding.right + padding,
        previousPadding.bottom + padding
    )
}
