/*
 * Builds a button from an inflated layout: a background frame holding an icon text view and a
 * title text view. Construction inflates the views, then reads background, foreground color,
 * elevation, icon and text from the Button styleable by index and applies them through the setters
 * below. The background and click listener go to the inner frame. The outer frame's own background
 * color, background resource and foreground drawable setters are ignored. The chosen background
 * and color are kept in fields so setEnabled can switch to a gray look and later restore them.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.getDrawableOrThrow

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.ScreenUtil

class Button : FrameLayout {

    private var flBackground: FrameLayout? = null
    private lateinit var llContent: LinearLayout
    private lateinit var itvTitle: IconTextView
    private lateinit var tvTitle: TextView
    /**
     * Kept apart from the text views' colors so setEnabled(true) can bring it back after the gray
     * disabled color.
     */
    private var foregroundColor = Color.WHITE
    private var backgroundDable: Drawable? = null

    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Views first: initAttrs calls setters that use the lateinit views.
        initViews()
        initAttrs(attrs)
    }

    private fun initViews() {
        val view =
            LayoutInflater.from(context).inflate(R.layout.button, this, true)
        flBackground = view.findViewById<View>(R.id.flBackground) as FrameLayout
        llContent = view.findViewById<View>(R.id.llContent) as LinearLayout
        itvTitle = view.findViewById<View>(R.id.itvTitle) as IconTextView
        tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
    }

    private fun initAttrs(attrs: AttributeSet?) {
        // Calls super because this class's own setBackgroundColor does nothing.
        super.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        val color: Int
        val icon: String?
        val text: String?
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Button)
        // If index 0 is not set, getDrawableOrThrow throws and the primary_button drawable is
        // used.
        val backround = try {
            typedArray.getDrawableOrThrow(0)
        } catch (e: Exception) {
            ContextCompat.getDrawable(context, R.drawable.primary_button)
        }
        setBackground(backround!!)
        // Defaults to 3 dp; setEnabled(true) resets it to 3 dp whatever the attribute held.
        val elevation = typedArray.getDimension(
            2,
            ScreenUtil.dp2px(context, 3f)
        )
        flBackground?.elevation = elevation
        color = typedArray.getColor(1, Color.WHITE)
        setForeground(color)
        text = typedArray.getString(4)
        // A missing text or icon becomes an empty string, which hides that view.
        setText(text ?: "")
        icon = typedArray.getString(3)
        setIcon(icon ?: "")
        typedArray.recycle()
    }

    /**
     * Left empty; backgrounds reach the inner frame only through setBackground.
     */
    override fun setBackgroundColor(color: Int) {

    }

    override fun setForeground(foreground: Drawable?) {

    }

    override fun setBackgroundResource(resid: Int) {

    }

    override fun setBackground(background: Drawable) {
        backgroundDable = background
        this.flBackground?.background = background
    }

    /**
     * Clicks land on the inner frame, which setEnabled also enables or disables.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        flBackground?.setOnClickListener(l)
    }

    fun setForeground(color: Int) {
        foregroundColor = color
        this.itvTitle.setTextColor(color)
        this.tvTitle.setTextColor(color)
    }

    fun setText(text: String) {
        this.tvTitle.text = text
        this.tvTitle.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun getText() = tvTitle.text.toString()

    fun setIcon(icon: String) {
        this.itvTitle.text = icon
        this.itvTitle.visibility = if (icon.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Unlike setForeground(Int), leaves foregroundColor unchanged, so the gray disabled color is
     * not remembered.
     */
    private fun setForegroundInSide(color: Int){
        this.itvTitle.setTextColor(color)
        this.tvTitle.setTextColor(color)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        flBackground?.isEnabled = enabled
        if (enabled) {
            flBackground?.elevation = ScreenUtil.dp2px(context, 3f)
            flBackground?.background = backgroundDable
            setForegroundInSide(foregroundColor)
        } else {
            // Disabled: no elevation, gray drawable and gray text, while the cached background and
            // color stay as they were.
            flBackground?.elevation = 0f
            flBackground?.background = ContextCompat.getDrawable(context, R.drawable.gray_button)
            setForegroundInSide(ContextCompat.getColor(context, R.color.textColorGray))
        }
    }
}
