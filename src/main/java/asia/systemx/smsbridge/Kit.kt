/*
 * Builds every screen view in code from small factory methods on one context. screen and
 * listScreen wrap content in a root column with an inset-aware top bar. Cards, rows, buttons and
 * fields come from shared private helpers: label sets text size from Type, shape and press give
 * rounded backgrounds with ripples, and lp and dp set margins in dp. Most builders return a view
 * whose layout params suit a vertical LinearLayout parent. Content lambdas run with the new
 * container as receiver, so callers add children with addView.
 */
package asia.systemx.smsbridge

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

// Programmatic view toolkit: every screen is built from these pieces, with no XML layouts.
// Sizes are in dp, colours are colour resource ids unless a parameter says otherwise.
class Kit(val ctx: Context) {

    /**
     * PRIMARY is accent-filled and SECONDARY accent-outlined. TERTIARY has muted text and GHOST
     * accent text, both without fill or border.
     */
    enum class Variant { PRIMARY, SECONDARY, TERTIARY, GHOST }

    // MARK: resources

    fun s(id: Int, vararg args: Any?): String =
        if (args.isEmpty()) ctx.getString(id) else ctx.getString(id, *args)

    /**
     * Resolves a colour resource id to its ARGB value through the context's theme.
     */
    fun c(id: Int): Int = ctx.getColor(id)

    /** Strips HTML markup, keeping the text. */
    fun plain(text: String): String = Html.fromHtml(text, 0).toString().trim()

    /**
     * Time relative to now, such as minutes or days ago, in the device locale.
     */
    fun relTime(at: Long): String = DateUtils.getRelativeTimeSpanString(at).toString()

    // MARK: screens

    /** Top bar (back arrow, title, trailing icon buttons tagged with their drawable) over a scrolling column. */
    fun screen(
        title: String,
        back: (() -> Unit)? = null,
        trailing: List<Pair<Int, () -> Unit>> = emptyList(),
        content: LinearLayout.() -> Unit,
    ): View = root(title, back, trailing).apply {
        // content runs on the padded column before it is wrapped, so its children end up inside
        // the scroll area.
        val col = column().apply { setPadding(dp(16), dp(4), dp(16), dp(24)); content() }
        // Height 0 with weight 1 gives the scroll view all the height left under the top bar.
        // isFillViewport stretches a short column to fill it.
        addView(ScrollView(ctx).apply {
            isFillViewport = true
            addView(col)
            layoutParams = lp(h = 0, weight = 1f)
        })
    }

    /** Top bar, a fixed content column, then `list` filling the rest. */
    fun listScreen(title: String, back: (() -> Unit)?, content: LinearLayout.() -> Unit, list: ListView): View =
        root(title, back, emptyList()).apply {
            addView(column().apply { setPadding(dp(16), 0, dp(16), dp(8)); content() })
            // The list takes the rest of the height. With clipToPadding off, items scroll through
            // the padding instead of being clipped at it.
            list.layoutParams = lp(h = 0, weight = 1f)
            list.setPadding(dp(16), 0, dp(16), 0)
            list.clipToPadding = false
            addView(list)
        }

    // MARK: layout

    fun column(pad: Int = 0): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // pad is in dp and applied on all four sides.
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    /** Horizontal container, children centred vertically. */
    fun row(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Full width and wrapped height by default, through lp.
        layoutParams = lp()
    }

    /** Rounded surface; `content` runs with the card as receiver. */
    fun card(top: Int = 12, bg: Int = R.color.sx_surface, content: LinearLayout.() -> Unit): LinearLayout =
        column(16).apply {
            // Only the default surface gets a hairline border. Any other background draws without
            // one, because shape skips a stroke of 0.
            background = shape(c(bg), 16, if (bg == R.color.sx_surface) c(R.color.sx_line) else 0)
            layoutParams = lp(top = top)
            content()
        }

    /** Caption-style heading; with `content`, returns a wrapper holding the heading and a column built by it. */
    fun section(title: String, content: (LinearLayout.() -> Unit)? = null): View {
        val head = label(title, Type.LABEL_L, R.color.sx_muted).apply { layoutParams = lp(top = 20, bottom = 4) }
        // Without content the bare heading is returned; with it, a column holding the heading and
        // the built column.
        if (content == null) return head
        return column().apply { addView(head); addView(column().apply(content)) }
    }

    fun sectionHead(title: String): View = section(title)

    fun divider(): View = View(ctx).apply {
        setBackgroundColor(c(R.color.sx_line))
        // One pixel high, not one dp.
        layoutParams = LinearLayout.LayoutParams(M, 1)
    }

    fun hairline(): View = divider()

    // MARK: text

    /** `pb` is space below. Small sizes are muted. */
    fun body(
        text: String, bold: Boolean = false, size: Type = Type.BODY_M,
        top: Int = 8, pb: Int = 0,
    ): TextView = label(text, size, if (size.sp < 14f) R.color.sx_muted else R.color.sx_text, bold).apply {
        layoutParams = lp(top = top, bottom = pb)
    }

    fun title(text: String, size: Type = Type.TITLE_M, top: Int = 0): TextView =
        label(text, size, bold = true).apply { layoutParams = lp(top = top) }

    fun legend(text: String): View = label(text, Type.LABEL_S, R.color.sx_muted).apply { layoutParams = lp(top = 4) }

    /**
     * A shield icon line placed 20 dp below the previous view.
     */
    fun guardian(text: String): View = infoLine(R.drawable.ic_shield, text, 20)

    fun roleHeader(title: String, subtitle: String): View = column().apply {
        layoutParams = lp(top = 4, bottom = 4)
        addView(label(title, Type.TITLE_S, bold = true))
        addView(label(subtitle, Type.BODY_M, R.color.sx_muted))
    }

    fun statNumber(n: Int): View = label(n.toString(), Type.HEADLINE_M, bold = true)

    /** Icon (muted) + text line. */
    fun infoLine(res: Int, text: String, top: Int = 0): View = row().apply {
        layoutParams = lp(top = top)
        // The cast works because icon sets LinearLayout params. The margin keeps the text 8 dp
        // from the icon.
        addView(icon(res, R.color.sx_muted, 18).apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(8) })
        // Width 0 with weight 1 lets the text take the rest of the row and wrap.
        addView(label(text, Type.BODY_S, R.color.sx_muted).apply { layoutParams = lp(w = 0, weight = 1f) })
    }

    // MARK: buttons and input

    fun primary(text: String, top: Int = 8, action: () -> Unit): TextView = btn(text, Variant.PRIMARY, null, top, action)

    fun secondary(text: String, top: Int = 8, action: () -> Unit): TextView = btn(text, Variant.SECONDARY, null, top, action)

    fun link(text: String, top: Int = 8, action: () -> Unit): TextView = btn(text, Variant.GHOST, null, top, action)

    /** Full-width button; `icon` (drawable, null/0 = none) is a leading compound drawable. */
    fun button(text: String, variant: Variant = Variant.PRIMARY, icon: Int? = null, action: () -> Unit): TextView =
        btn(text, variant, icon, 12, action)

    private fun btn(text: String, variant: Variant, icon: Int?, top: Int, action: () -> Unit): TextView {
        // fg is a colour resource id, resolved later with c. fill and stroke are already ARGB
        // values, and a stroke of 0 means no border.
        val (fg, fill, stroke) = when (variant) {
            Variant.PRIMARY -> Triple(R.color.sx_on_accent, c(R.color.sx_accent), 0)
            Variant.SECONDARY -> Triple(R.color.sx_accent, Color.TRANSPARENT, c(R.color.sx_accent))
            Variant.TERTIARY -> Triple(R.color.sx_muted, Color.TRANSPARENT, 0)
            Variant.GHOST -> Triple(R.color.sx_accent, Color.TRANSPARENT, 0)
        }
        return Button(ctx).apply {
            this.text = text
            setAllCaps(false)
            // Removes the Button's default press elevation animation, so only the ripple shows.
            stateListAnimator = null
            // The TextView and View minimums are both reset to 0 wide and both set to 48 dp high.
            // The button sizes to its text but keeps a 48 dp touch height.
            minWidth = 0; minimumWidth = 0; minHeight = dp(48); minimumHeight = dp(48)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Type.LABEL_L.sp)
            typeface = MEDIUM
            setTextColor(c(fg))
            // Pill corners of 24 dp on both the fill and the ripple mask.
            background = press(shape(fill, 24, stroke), 24)
            setPadding(dp(20), dp(10), dp(20), dp(10))
            // null and 0 both mean no icon. A given icon is tinted with the text colour.
            if (icon != null && icon != 0) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = dp(8)
                compoundDrawableTintList = ColorStateList.valueOf(c(fg))
            }
            layoutParams = lp(top = top)
            setOnClickListener { action() }
        }
    }

    /** Returns an EditText; `phone` switches to the phone keypad, `pb` is space below. */
    fun field(hint: String, value: String = "", phone: Boolean = false, pb: Int = 0): EditText = EditText(ctx).apply {
        this.hint = hint
        setSingleLine()
        // The phone flag picks the phone keypad; otherwise plain text.
        inputType = if (phone) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT
        setText(value)
        setTextColor(c(R.color.sx_text))
        setHintTextColor(c(R.color.sx_muted))
        layoutParams = lp(top = 8, bottom = pb)
    }

    /** Search box; onChange gets every edit (not the initial query). */
    fun searchField(query: String, onChange: (String) -> Unit): View = field(s(R.string.j_search), query).apply {
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0)
        compoundDrawablePadding = dp(8)
        compoundDrawableTintList = ColorStateList.valueOf(c(R.color.sx_muted))
        background = shape(c(R.color.sx_surface2), 24)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        (layoutParams as LinearLayout.LayoutParams).bottomMargin = dp(8)
        // The watcher is added only after field has set the initial text.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // A null Editable is passed on as an empty string.
            override fun afterTextChanged(e: Editable?) = onChange(e?.toString() ?: "")
        })
    }

    /** Scrolling row of chips; the selected one is accent-filled. */
    fun chips(items: List<String>, selected: Int, onSelect: (Int) -> Unit): View = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        layoutParams = lp(top = 8)
        addView(row().apply {
            items.forEachIndexed { i, t ->
                addView(choice(t, i == selected, 16) { onSelect(i) }.apply {
                    // Wrap width replaces label's full width, so chips sit side by side, 8 dp
                    // apart after the first.
                    layoutParams = lp(w = W).apply { if (i > 0) marginStart = dp(8) }
                })
            }
        })
    }

    /** Equal-width segments in a rounded track; the selected one is accent-filled. */
    fun segmented(items: List<String>, selected: Int, onSelect: (Int) -> Unit): View = row().apply {
        background = shape(c(R.color.sx_surface2), 20)
        setPadding(dp(4), dp(4), dp(4), dp(4))
        items.forEachIndexed { i, t ->
            addView(choice(t, i == selected, 16) { onSelect(i) }.apply {
                gravity = Gravity.CENTER
                // Width 0 with weight 1 gives every segment the same share of the track.
                layoutParams = lp(w = 0, weight = 1f)
            })
        }
    }

    // MARK: rows and lists

    /** List row: optional lead views, primary (bold) over secondary, then value, badge, cta or a chevron. */
    fun row(
        primary: String, value: String? = null, secondary: String? = null, badge: String? = null,
        cta: String? = null, lead: (LinearLayout.() -> Unit)? = null, onTap: (() -> Unit)? = null,
    ): LinearLayout = row().apply {
        // Shares its name with the no-argument row(), which builds the container this one fills.
        minimumHeight = dp(52)
        setPadding(0, dp(8), 0, dp(8))
        // Lead views go in their own wrapped row, 12 dp before the text.
        lead?.let { addView(row().apply { layoutParams = lp(w = W).apply { marginEnd = dp(12) }; it() }) }
        addView(column().apply {
            // The text column takes whatever width the trailing views leave.
            layoutParams = lp(w = 0, weight = 1f)
            addView(label(primary, Type.TITLE_S, bold = true))
            secondary?.takeIf { it.isNotEmpty() }?.let { addView(label(it, Type.BODY_S, R.color.sx_muted)) }
        })
        value?.let { addView(label(it, Type.BODY_M, R.color.sx_muted).apply { layoutParams = end() }) }
        badge?.let { addView(pill(it, R.color.sx_ok, R.color.sx_ok_soft).apply { layoutParams = end() }) }
        cta?.let { addView(label(it, Type.LABEL_L, R.color.sx_accent).apply { layoutParams = end() }) }
        // Without onTap the row has neither ripple nor click. With it, a chevron is added only
        // when there is no cta.
        if (onTap != null) {
            if (cta == null) addView(icon(R.drawable.ic_chevron, R.color.sx_muted, 18).apply { layoutParams = end(18) })
            background = press(null)
            setOnClickListener { onTap() }
        }
    }

    /** Icon + title/subtitle + optional trailing view; ripple-ready for callers that add a click listener. */
    fun listRow(title: String, subtitle: String, trailing: View? = null, iconRes: Int = 0): View =
        row(title, secondary = subtitle, lead = if (iconRes == 0) null else fun LinearLayout.() {
            // The icon becomes the lead view only when iconRes is not 0.
            addView(icon(iconRes, R.color.sx_muted, 24))
        }).apply {
            // The trailing view gets wrap width and an 8 dp start margin, overwriting its own
            // layout params.
            trailing?.let { addView(it.apply { layoutParams = end() }) }
            background = press(null)
        }

    /** Centred icon, title and body; with `action` the whole block is tappable. */
    fun empty(icon: Int, title: String, body: String, action: (() -> Unit)? = null): View =
        column(24).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = lp(top = 12)
            addView(symbolDisc(icon))
            addView(label(title, Type.TITLE_M, bold = true).apply { gravity = Gravity.CENTER; layoutParams = lp(top = 12) })
            addView(label(body, Type.BODY_M, R.color.sx_muted).apply { gravity = Gravity.CENTER; layoutParams = lp(top = 4) })
            // Tappable only when action is given; only then does the block get the ripple.
            if (action != null) { background = press(null); setOnClickListener { action() } }
        }

    /** Three grey placeholder bars while loading. */
    fun skeletonList(): View = column().apply {
        repeat(3) { i ->
            addView(View(ctx).apply {
                background = shape(c(R.color.sx_surface2), 12)
                // lp takes the height in pixels, so dp(56) converts it here, while top is
                // converted inside lp.
                layoutParams = lp(h = dp(56), top = if (i == 0) 12 else 8)
            })
        }
    }

    // MARK: status and decoration

    /** Tone-soft card: dot and bold title, subtitle, one button per action (first primary). */
    fun statusHero(title: String, subtitle: String, tone: Tone, actions: List<Pair<String, () -> Unit>> = emptyList()): View =
        card(bg = tone.soft) {
            addView(row().apply {
                addView(dot(tone))
                addView(label(title, Type.TITLE_L, bold = true).apply { layoutParams = lp(w = 0, weight = 1f) })
            })
            if (subtitle.isNotEmpty()) addView(label(subtitle, Type.BODY_M).apply { layoutParams = lp(top = 6) })
            // The first action is a primary button 14 dp down; the others are secondary buttons 8
            // dp apart.
            actions.forEachIndexed { i, (t, a) ->
                addView(btn(t, if (i == 0) Variant.PRIMARY else Variant.SECONDARY, null, if (i == 0) 14 else 8, a))
            }
        }

    /** State card: check mark (ok when `on`), title, body, actions. flag = actions as buttons, else as links. */
    fun check(on: Boolean, title: String, body: String, actions: List<Pair<String, () -> Unit>>, flag: Boolean = false): View =
        card {
            addView(row().apply {
                addView(icon(R.drawable.ic_check, if (on) R.color.sx_ok else R.color.sx_muted, 22).apply {
                    (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(12)
                })
                addView(label(title, Type.TITLE_M, bold = true).apply { layoutParams = lp(w = 0, weight = 1f) })
            })
            addView(label(body, Type.BODY_M, R.color.sx_muted).apply { layoutParams = lp(top = 6) })
            // flag picks outlined buttons; otherwise each action is an accent text link.
            actions.forEach { (t, a) -> addView(btn(t, if (flag) Variant.SECONDARY else Variant.GHOST, null, 8, a)) }
        }

    /** Tinted icon of `size` dp; `tint` is a colour resource id (0x7f…) or an already resolved ARGB colour. */
    fun icon(res: Int, tint: Int, size: Int): View = ImageView(ctx).apply {
        setImageResource(res)
        // App resource ids carry 0x7f in their top byte, so tint ushr 24 tells them apart. A
        // resource such as R.color.sx_muted is resolved with c, while Color.BLACK (top byte 0xFF)
        // is used as given.
        imageTintList = ColorStateList.valueOf(if (tint ushr 24 == 0x7f) c(tint) else tint)
        layoutParams = lp(dp(size), dp(size))
    }

    /** Small rounded label, `fg` text on `bg` (colour resources). */
    fun pill(text: String, fg: Int, bg: Int): View = label(text, Type.LABEL_S, fg).apply {
        background = shape(c(bg), 12)
        setPadding(dp(8), dp(2), dp(8), dp(2))
        // Wrap width, so the pill hugs its text instead of spanning the row.
        layoutParams = lp(w = W)
    }

    fun dot(tone: Tone): View = View(ctx).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c(tone.fg)) }
        // A 10 dp circle in the tone's fg colour, 8 dp before what follows.
        layoutParams = lp(dp(10), dp(10)).apply { marginEnd = dp(8) }
    }

    /** Drawable centred in a soft accent circle. */
    fun symbolDisc(res: Int): View = FrameLayout(ctx).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c(R.color.sx_accent_soft)) }
        addView(icon(res, R.color.sx_accent, 32).apply { layoutParams = FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER) })
        // A 64 dp circle centred in its column, with the 32 dp icon centred inside it.
        layoutParams = lp(dp(64), dp(64), top = 16).apply { gravity = Gravity.CENTER_HORIZONTAL }
    }

    /** `count` dots, the `current` one accent. */
    fun progressDots(count: Int, current: Int): View = row().apply {
        gravity = Gravity.CENTER
        layoutParams = lp(top = 8)
        // Each dot is 8 dp with 3 dp on both sides. A current outside 0 until count leaves every
        // dot in the line colour.
        repeat(count) { i ->
            addView(View(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(c(if (i == current) R.color.sx_accent else R.color.sx_line))
                }
                layoutParams = lp(dp(8), dp(8)).apply { marginStart = dp(3); marginEnd = dp(3) }
            })
        }
    }

    // MARK: numbers and charts

    /** Card with one (number, label) column per item. */
    fun stats(items: List<Pair<String, Int>>): View = card(top = 8) {
        // The card's column is turned horizontal, so each item takes an equal-weight column.
        orientation = LinearLayout.HORIZONTAL
        items.forEach { (name, n) ->
            addView(column().apply {
                layoutParams = lp(w = 0, weight = 1f)
                addView(label(n.toString(), Type.HEADLINE_S, bold = true))
                addView(label(name, Type.LABEL_M, R.color.sx_muted))
            })
        }
    }

    /** Bar chart: per day [sent, delivered] as two bars (accent, ok), its label underneath. */
    fun bars(data: List<IntArray>, labels: List<String>): View = object : View(ctx) {
        // The paint and colours are made once per chart view, not on every draw.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
        }
        val colors = intArrayOf(c(R.color.sx_accent), c(R.color.sx_ok))

        override fun onDraw(cv: Canvas) {
            if (data.isEmpty()) return
            // The tallest value across all days sets the scale, at least 1, so all-zero days draw
            // flat bars instead of dividing by 0. An empty array counts as 0.
            val max = data.maxOf { it.maxOrNull() ?: 0 }.coerceAtLeast(1)
            // The baseline leaves 20 dp at the bottom for the labels.
            val base = height - dp(20).toFloat()
            val slot = width.toFloat() / data.size
            // Each bar is a quarter of the day's slot, at most 12 dp.
            val bw = minOf(slot / 4f, dp(12).toFloat())
            data.forEachIndexed { i, day ->
                val x = slot * i + slot / 2f
                for (k in 0..1) {
                    // Height scales with the value: base 200 px, value 30 and max 60 give 100 px.
                    // A missing entry counts as 0.
                    val h = base * day.getOrElse(k) { 0 } / max
                    p.color = colors[k]
                    // Bar 0 spans x−bw to x and bar 1 spans x to x+bw, so the pair sits centred in
                    // its slot.
                    cv.drawRect(x - bw + k * bw, base - h, x + k * bw, base, p)
                }
                p.color = c(R.color.sx_muted)
                // A day without a label gets no text. The text baseline sits 4 dp above the
                // bottom.
                labels.getOrNull(i)?.let { cv.drawText(it, x, height - dp(4).toFloat(), p) }
            }
        }
    }.apply { layoutParams = lp(h = dp(140), top = 12) }

    // MARK: helpers

    // Root of a screen: edge-to-edge aware column with the top bar.
    @Suppress("DEPRECATION")
    private fun root(title: String, back: (() -> Unit)?, trailing: List<Pair<Int, () -> Unit>>) = column().apply {
        setBackgroundColor(c(R.color.sx_bg))
        // Pads the root by the system bars so the top bar and content stay clear of them; from API
        // 30 on, the keyboard is included too. The insets are returned unconsumed.
        setOnApplyWindowInsetsListener { v, wi ->
            if (Build.VERSION.SDK_INT >= 30) {
                val i = wi.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                v.setPadding(i.left, i.top, i.right, i.bottom)
            } else {
                // Before API 30 the deprecated system-window insets are used, which the annotation
                // above allows.
                v.setPadding(wi.systemWindowInsetLeft, wi.systemWindowInsetTop, wi.systemWindowInsetRight, wi.systemWindowInsetBottom)
            }
            wi
        }
        addView(row().apply {
            minimumHeight = dp(56)
            setPadding(dp(4), 0, dp(4), 0)
            back?.let { addView(barIcon(R.drawable.ic_back, it)) }
            addView(label(title, Type.TITLE_L, bold = true).apply {
                setSingleLine()
                // The title takes the width between the icons, 12 dp from the edge when there is
                // no back arrow.
                layoutParams = lp(w = 0, weight = 1f).apply { marginStart = dp(if (back == null) 12 else 4) }
            })
            trailing.forEach { (res, tap) -> addView(barIcon(res, tap)) }
        })
    }

    private fun barIcon(res: Int, tap: () -> Unit) = ImageView(ctx).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(c(R.color.sx_text))
        scaleType = ImageView.ScaleType.CENTER
        // The tag is the same drawable id the caller passed in, so the caller can look the icon up
        // by that id.
        tag = res
        background = press(null, 24)
        layoutParams = lp(dp(48), dp(48))
        setOnClickListener { tap() }
    }

    // Chip/segment: accent + on_accent when selected, surface2 + text otherwise.
    private fun choice(t: String, on: Boolean, radius: Int, tap: () -> Unit) =
        label(t, Type.LABEL_L, if (on) R.color.sx_on_accent else R.color.sx_text).apply {
            // isSelected marks the chosen chip or segment in the view's state.
            isSelected = on
            setSingleLine()
            background = press(shape(c(if (on) R.color.sx_accent else R.color.sx_surface2), radius), radius)
            setPadding(dp(14), dp(8), dp(14), dp(8))
            setOnClickListener { tap() }
        }

    private fun label(t: CharSequence, type: Type, color: Int = R.color.sx_text, bold: Boolean = false) = TextView(ctx).apply {
        text = t
        setTextSize(TypedValue.COMPLEX_UNIT_SP, type.sp)
        setLineSpacing(0f, type.lineMult)
        setTextColor(c(color))
        // bold wins over the type's medium weight.
        typeface = if (bold) Typeface.DEFAULT_BOLD else if (type.medium) MEDIUM else Typeface.DEFAULT
        layoutParams = lp()
    }

    private fun shape(fill: Int, radius: Int, stroke: Int = 0) = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(fill)
        // Any non-zero stroke colour draws a 1 dp border.
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    // Touch ripple over `content`; the mask (same corners) keeps it visible on transparent content.
    private fun press(content: Drawable?, radius: Int = 12): Drawable =
        RippleDrawable(ColorStateList.valueOf(0x22000000), content, shape(Color.BLACK, radius))

    /**
     * A size above 0 gives a fixed square in dp; otherwise wrap width. Either way the view gets an
     * 8 dp start margin.
     */
    private fun end(size: Int = 0) = (if (size > 0) lp(dp(size), dp(size)) else lp(w = W)).apply { marginStart = dp(8) }

    /**
     * w and h are pixels or the M and W constants; top and bottom are in dp.
     */
    private fun lp(w: Int = M, h: Int = W, top: Int = 0, bottom: Int = 0, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight).apply { topMargin = dp(top); bottomMargin = dp(bottom) }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and adding 0.5 gives 5.
     */
    private fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        const val M = ViewGroup.LayoutParams.MATCH_PARENT
        const val W = ViewGroup.LayoutParams.WRAP_CONTENT
        // The medium weight of the system sans-serif family, made once and shared by labels and
        // buttons.
        val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
}
