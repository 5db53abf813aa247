/*
 * Tests the view-engine helper functions directly with hand-built inputs. They cover border
 * drawables, percent-based sizes and margins, padding, gravities, bitmaps from resources, action
 * lists and the removal of nudge campaigns from caches. Robolectric shadows are used to read the
 * stroke width and colour of a GradientDrawable, which it does not expose. Each test checks the
 * Android objects or caches that the helpers change.
 */
package inapp.view

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import campaign.BorderStyle
import campaign.HtmlPayload
import campaign.NonIntrusivePayload
import campaign.PercentSpacing
import campaign.RgbaColor
import campaign.Spacing
import core.InAppModuleManager
import core.NudgeCache
import inapp.newInstance
import inappaction.InAppAction
import inappaction.NavigationAction
import inappaction.TemplateAction
import layout.Orientation
import meta.NonIntrusiveConfigMeta
import model.ViewDimension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import style.ViewStyle
import types.ActionType
import types.InAppPosition

@RunWith(RobolectricTestRunner::class)
class ViewEngineUtilsTest {

    private val sdkInstance = newInstance()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bordersAndColours() {
        // Radius 8.0 × density 1.5 = 12. Width 1.5 × 1.5 = 2.25 becomes stroke 2. Alpha 0.5 × 255
        // = 127.5 becomes 128.
        val drawable = createBorderDrawable(BorderStyle(RgbaColor(255, 0, 0, 0.5f), 8.0, 1.5), 1.5f)
        assertEquals(12f, drawable.cornerRadius)
        assertEquals(2, shadowOf(drawable).strokeWidth)
        assertEquals(Color.argb(128, 255, 0, 0), shadowOf(drawable).strokeColor)
        // A zero radius and zero width give no rounding and no stroke.
        val plain = createBorderDrawable(BorderStyle(RgbaColor(0, 0, 0, 1f), 0.0, 0.0), 2f)
        assertEquals(0f, plain.cornerRadius)
        assertEquals(0, shadowOf(plain).strokeWidth)
    }

    @Test
    fun dimensionsMarginsAndPadding() {
        val parent = ViewDimension(1080, 1920)
        // Sizes are percents of the parent: width 80% of 1080 = 864, height 50% of 1920 = 960.
        assertEquals(ViewDimension(864, 960), resolveViewDimension(parent, ViewStyle(height = 50.0, width = 80.0)))
        // A height of -2.0 becomes WRAP_CONTENT, while the width 33.3% of 1000 gives 333.
        assertEquals(ViewDimension(333, ViewGroup.LayoutParams.WRAP_CONTENT), resolveViewDimension(ViewDimension(1000, 10), ViewStyle(-2.0, 33.3)))
        // The first two margins scale by the parent width, 5% of 1080 = 54. The last two scale by
        // its height: 10% and 5% of 1920 are 192 and 96.
        assertEquals(Spacing(54, 0, 192, 96), transformMargin(sdkInstance, parent, PercentSpacing(5.0, 0.0, 10.0, 5.0)))

        val layout = RelativeLayout(context).apply { setPadding(1, 2, 3, 4) }
        // Zero leaves the padding as is. Five is then added to every side, 1,2,3,4 becoming
        // 6,7,8,9, so padding is added rather than replaced.
        addPaddingToLayout(0, layout)
        addPaddingToLayout(5, layout)
        assertEquals(listOf(6, 7, 8, 9), listOf(layout.paddingLeft, layout.paddingTop, layout.paddingRight, layout.paddingBottom))
    }

    @Test
    fun gravities() {
        val vertical = LinearLayout.LayoutParams(0, 0).also { setGravityForOrientation(it, Orientation.VERTICAL) }
        val horizontal = LinearLayout.LayoutParams(0, 0).also { setGravityForOrientation(it, Orientation.HORIZONTAL) }
        assertEquals(Gravity.CENTER_HORIZONTAL, vertical.gravity)
        // Horizontal orientation leaves the LayoutParams gravity at its default of -1.
        assertEquals(-1, horizontal.gravity)
        val expected = mapOf(
            InAppPosition.TOP to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            InAppPosition.BOTTOM to (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
            InAppPosition.BOTTOM_LEFT to (Gravity.BOTTOM or Gravity.START),
            InAppPosition.BOTTOM_RIGHT to (Gravity.BOTTOM or Gravity.END)
        )
        // Each nudge position must map to its vertical edge combined with the matching horizontal
        // gravity.
        expected.forEach { (position, gravity) ->
            val params = FrameLayout.LayoutParams(0, 0).also { setLayoutGravity(sdkInstance, it, position) }
            assertEquals(gravity, params.gravity)
        }
    }

    @Test
    fun bitmapFromDrawableResource() {
        val bitmap = generateBitmapFromRes(sdkInstance, context, android.R.drawable.star_on)!!
        val drawable = context.getDrawable(android.R.drawable.star_on)!!
        assertEquals(drawable.intrinsicWidth to drawable.intrinsicHeight, bitmap.width to bitmap.height)
        // A colour resource gives null instead of a bitmap.
        assertNull(generateBitmapFromRes(sdkInstance, context, android.R.color.black))
    }

    @Test
    fun actions() {
        val template = TemplateAction(ActionType.COPY_TEXT)
        val first = NavigationAction("app://first")
        val actions = listOf(InAppAction(ActionType.DISMISS), template, first, NavigationAction("app://second"))
        // The same list comes back. The content is written into the TemplateAction in place.
        assertSame(actions, applyContentToActions(actions, "code"))
        assertEquals("code", template.content)
        // The first navigation action is chosen, passing over the dismiss and copy-text entries. A
        // list without one, or a null list, gives null.
        assertSame(first, findFirstAction(actions))
        assertNull(findFirstAction(listOf(InAppAction(ActionType.DISMISS))))
        assertNull(findFirstAction(null))
    }

    @Test
    fun clearingANudgeFreesItsPositionAndDropsItsCampaign() {
        // This is the live cache list, so the final assertion sees every removal made below.
        val campaigns = InAppModuleManager.cache(sdkInstance).campaigns
        val html = HtmlPayload("html", "<p/>")
        listOf(NonIntrusivePayload("a", "<p/>", InAppPosition.BOTTOM_RIGHT), NonIntrusivePayload("b", "<p/>", InAppPosition.BOTTOM), html)
            .forEach { saveCampaignPayload(sdkInstance, it) }

        // Each position is marked taken just before its campaign is cleared, so the later asserts
        // show that clearing freed it.
        NudgeCache.addPosition(InAppPosition.BOTTOM_RIGHT)
        clearNonIntrusiveCampaign(sdkInstance, campaigns[0])
        NudgeCache.addPosition(InAppPosition.BOTTOM)
        removeNonIntrusiveNudgeFromCache(sdkInstance, NonIntrusiveConfigMeta("b", InAppPosition.BOTTOM))
        // The HTML campaign is passed here with the flag true, yet it stays in the list.
        clearNonIntrusiveCampaign(sdkInstance, html, true)

        assertFalse(NudgeCache.isPositionTaken(InAppPosition.BOTTOM_RIGHT))
        assertFalse(NudgeCache.isPositionTaken(InAppPosition.BOTTOM))
        assertEquals(listOf(html), campaigns)
    }
}
