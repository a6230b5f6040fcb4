package net.evvalix.protect

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat

/**
 * Shared view builders and colour palette for both the light and the dark theme.
 */
class Ui(private val ctx: Context, val light: Boolean = false) {

    companion object {
        const val AMBER = "#F6CB7D"
        const val AMBER_INK = "#1A1203"
        const val BG = "#071C3C"
        const val BLUE = "#2466B4"
        const val BLUE_LIGHT = "#91B8FF"
        const val BLUE_PALE = "#B9D2FF"
        const val BTN_DARK = "#1C3D69"
        const val CARD = "#102B50"
        const val GOLD = "#F6CB7D"
        const val GREEN = "#15803D"
        const val INK = "#071C3C"
        const val MUTED = "#B4C6E0"
        const val OK = "#4ADE80"
        const val OK_INK = "#052E16"
        const val RED = "#DC2626"
        const val SIGNATURE = "#091E38"
        const val SOFT = "#D4E1F5"
        const val STROKE = "#294A73"

        // Light-mode remap of the dark palette — one set of views serves both themes.
        private val LIGHT = mapOf(
            "#071C3C" to "#FFFFFF", "#102B50" to "#FFFFFF",   // text ↔ surfaces
            "#FFFFFF" to "#071C3C", "#B4C6E0" to "#536985", "#D4E1F5" to "#33496A",
            "#B9D2FF" to "#1D5DF5", "#91B8FF" to "#2466B4",   // tints / links
            "#294A73" to "#D7E2F2", "#1C3D69" to "#FFFFFF",   // outlines / button ↔ white
        )

        // Solid colours stay identical in both themes (primary blue, status
        // colours, brand amber) — icons drawn on them must not follow the theme.
        private val SOLID = setOf("#2466B4", "#DC2626", "#15803D", "#4ADE80", "#F6CB7D", "#091E38")
    }

    fun themed(hex: String): String {
        if (!light) return hex
        // Lookup is case-insensitive because the map keys are uppercase. Colours with no light
        // counterpart, such as the SOLID ones, pass through unchanged.
        return LIGHT[hex.uppercase()] ?: hex
    }

    /**
     * This truncates toward zero. For example, 16dp at density 2.625 is 42.0 and gives 42, while
     * 1dp at 2.625 gives 2.
     */
    fun px(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    fun c(hex: String): Int = Color.parseColor(hex)

    // --- Page surfaces / system bars (follow app theme) ---
    fun pageBackground(): Drawable =
        if (light) GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(c("#EDF3F9"), c("#FFFFFF")),
        ) else {
            // Base gradient plus a radial highlight at the top centre.
            val base = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(c("#0B213C"), c("#07182E")),
            )
            val highlight = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                // The eight-digit form is AARRGGBB, so the highlight is partly transparent and
                // fades to fully transparent.
                colors = intArrayOf(c("#8C315E8A"), Color.TRANSPARENT)
                gradientRadius = px(320).toFloat()
                // The centre is given as fractions of the bounds, so 0.5 and 0.0 mean the middle
                // of the top edge.
                setGradientCenter(0.5f, 0.0f)
            }
            // Later layers draw on top, so the highlight sits over the base gradient.
            LayerDrawable(arrayOf<Drawable>(base, highlight))
        }

    fun applySystemBars(activity: Activity) {
        val w = activity.window
        w.statusBarColor = c(if (light) "#EDF3F9" else "#0B213C")
        w.navigationBarColor = c(if (light) "#FFFFFF" else "#07182E")
        val ic = WindowCompat.getInsetsController(w, w.decorView)
        // Light bar appearance means dark icons, which are needed on the light bar colours above.
        ic?.isAppearanceLightStatusBars = light
        ic?.isAppearanceLightNavigationBars = light
    }

    fun tv(
        t: String, sp: Float, color: String = "#FFFFFF",
        bold: Boolean = false, center: Boolean = false,
        weight: Int = -1, raw: Boolean = false,
    ) = TextView(ctx).apply {
        text = t; textSize = sp
        setTextColor(c(if (raw) color else themed(color)))
        // A weight of 0 or more overrides bold. The default -1 means bold gives 2 and non-bold
        // gives 0.
        val w = if (weight >= 0) weight else if (bold) 2 else 0
        typeface = (when (w) {
            1 -> Fonts.semibold(ctx)
            2 -> Fonts.bold(ctx)
            3 -> Fonts.extrabold(ctx)
            else -> Fonts.regular(ctx)
        } ?: if (w >= 2) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        if (center) gravity = Gravity.CENTER_HORIZONTAL
        setLineSpacing(0f, 1.18f)
    }

    fun icon(res: Int, tint: String, sizeDp: Int, raw: Boolean = false) = ImageView(ctx).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(
            c(if (raw) tint else themed(tint)))
        layoutParams = LinearLayout.LayoutParams(px(sizeDp), px(sizeDp))
    }

    fun rounded(bg: String, radiusDp: Int, stroke: String? = null) =
        // The primary blue always uses the gradient surface.
        if (bg == "#2466B4") primary(radiusDp) else GradientDrawable().apply {
            setColor(c(themed(bg)))
            cornerRadius = px(radiusDp).toFloat()
            (stroke ?: if (light && bg == "#1C3D69") "#294A73" else null)?.let {
                setStroke(px(1), c(themed(it)))
            }
        }

    /** Primary surface: top-left to bottom-right #377FBD → #175397, 1dp edge highlight. */
    fun primary(radiusDp: Int) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(c("#377FBD"), c("#175397"))
    ).apply {
        cornerRadius = px(radiusDp).toFloat()
        setStroke(px(1), c("#22FFFFFF"))
    }

    /** Horizontal row with fixed spacing between children. */
    fun row(gravity: Int = Gravity.CENTER_VERTICAL, spacingDp: Int = 10) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; this.gravity = gravity
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // The drawable has size but no colour, so it acts only as transparent spacing.
            // SHOW_DIVIDER_MIDDLE puts it between children, never at the edges.
            dividerDrawable = GradientDrawable().apply { setSize(px(spacingDp), 1) }
        }

    /** Vertical flex column with consistent spacing. */
    fun column(spacingDp: Int) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = GradientDrawable().apply { setSize(1, px(spacingDp)) }
    }

    fun card(spacingDp: Int = 10) = column(spacingDp).apply {
        background = rounded("#102B50", 23, "#294A73")
        setPadding(px(16), px(16), px(16), px(16))
        if (light) elevation = px(2).toFloat()
    }

    /** Icon inside a tinted rounded square. */
    fun iconTile(res: Int, bg: String, tint: String, sizeDp: Int, iconDp: Int,
                 radiusDp: Int, stroke: String? = null) =
        FrameLayout(ctx).apply {
            background = rounded(bg, radiusDp, stroke)
            // Surfaces in SOLID keep their colour in both themes, so the icon tint skips the remap
            // to keep its contrast. Membership is an exact string match.
            addView(icon(res, tint, iconDp, raw = bg in SOLID),
                FrameLayout.LayoutParams(px(iconDp), px(iconDp), Gravity.CENTER))
            layoutParams = LinearLayout.LayoutParams(px(sizeDp), px(sizeDp))
        }

    /** Full-width rounded button with an optional icon and a label. */
    fun pill(label: String, bg: String,
             heightDp: Int = 58, textColor: String = "#FFFFFF",
             iconRes: Int? = null, onClick: () -> Unit): View =
        row(Gravity.CENTER, 10).apply {
            // Label and icon skip the remap on SOLID surfaces for the same reason as iconTile.
            val solidSurface = bg in SOLID
            background = rounded(bg, 18)
            isClickable = true
            isFocusable = true
            contentDescription = label
            setPadding(px(16), 0, px(16), 0)
            setOnClickListener { onClick() }
            if (iconRes != null)
                addView(icon(iconRes, textColor, 24, raw = solidSurface))
            // The default 58dp height gives 17sp, while 48dp gives 15sp.
            addView(tv(label, if (heightDp >= 56) 17f else 15f, textColor,
                center = true, weight = 2, raw = solidSurface))
            // The button fills the width.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(heightDp))
        }

    /** Green check + text, for lists. */
    fun bullet(text: String): View = row(Gravity.TOP, 10).apply {
        // The green is picked per theme here, so the remap is skipped.
        addView(icon(R.drawable.ic_check, if (light) "#16A34A" else "#4ADE80", 20, raw = true))
        addView(tv(text, 14f, "#D4E1F5"),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Equal-weight filler that pushes later children to the bottom. */
    fun spacer(parent: LinearLayout) {
        // Several spacers in one parent share the leftover height equally.
        parent.addView(View(ctx), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** Fixed vertical gap. */
    fun gap(parent: LinearLayout, dp: Int) {
        parent.addView(View(ctx), LinearLayout.LayoutParams(1, px(dp)))
    }

    /**
     * The app signature: white shield and wordmark on the left, a thin
     * separator, and the amber "PROTECT" label on the right, on a dark
     * surface with a faint hairline border.
     */
    fun signature(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            setColor(c("#091E38"))
            cornerRadius = px(16).toFloat()
            setStroke(px(1), c("#15FFFFFF"))
        }
        setPadding(px(14), px(12), px(14), px(12))
        minimumHeight = px(64)                      // same dark surface in both modes
        if (light) elevation = px(6).toFloat()      // lift off the light page

        val product = row(spacingDp = 8)
        product.addView(icon(R.drawable.ic_shield_line, "#FFFFFF", 26, raw = true))
        val brand = tv("vendora", 24f, "#FFFFFF", weight = 3, raw = true)
        brand.letterSpacing = -.02f
        product.addView(brand)
        // The weighted wordmark takes the free width, which pushes the separator and label to the
        // right edge.
        addView(product, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val separator = View(ctx)
        separator.setBackgroundColor(c("#30FFFFFF"))
        addView(separator, LinearLayout.LayoutParams(px(1), px(28)))
        val productLine = tv("PROTECT", 10f, "#F6CB7D", weight = 3, raw = true)
        productLine.letterSpacing = .25f
        productLine.setPadding(px(12), 0, 0, 0)
        addView(productLine)
    }

    // Alias for signature(); sizeSp is not used.
    fun brand(sizeSp: Float = 17f): View = signature()
}
