/*
 * Combines a MaterialEditText and a clear icon, inflated from clear_edit_text, into one field
 * whose public methods mostly forward to the inner editor. The icon shows only while the editor
 * has focus and holds text. The focus listener and the text watcher each apply that rule. Tapping
 * the icon empties the editor, which hides the icon again through the watcher. XML attributes
 * supply the starting hint and text once the views exist.
 */
package com.zalvoto.zqfaeandroid.component.view.edittext

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.util.CommonUtil

class ClearEditText : FrameLayout {
    private lateinit var metControl: MaterialEditText
    private lateinit var itvClear: IconTextView

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // initViews must run first, because initAttrs writes into metControl, which is lateinit
        // and would throw before inflation.
        initViews()
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private fun initViews() {
        val view = LayoutInflater.from(context).inflate(R.layout.clear_edit_text, this, true)
        metControl = view.findViewById<View>(R.id.metControl) as MaterialEditText
        itvClear = view.findViewById<View>(R.id.itvClear) as IconTextView

        metControl.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // On gaining focus the icon shows only if text is already present, and losing
                // focus always hides it.
                itvClear.visibility =
                    if (metControl.text?.toString()
                            .isNullOrEmpty()
                    ) View.GONE else View.VISIBLE
            } else {
                itvClear.visibility = View.GONE
            }
        }
        metControl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                itvClear.visibility =
                    if (s?.toString().isNullOrEmpty() || !metControl.hasFocus()
                    ) View.GONE else View.VISIBLE
            }
        })
        itvClear.setOnClickListener {
            // Taps flagged by CommonUtil.isFastDoubleClick are ignored.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            setText("")
        }
    }

    private fun initAttrs(attrs: AttributeSet?) {
        val typed = context.obtainStyledAttributes(attrs, R.styleable.ClearEditText)
        // Styleable index 1 is read as the hint and index 0 as the text, and a missing attribute
        // becomes an empty string.
        setHint(typed.getString(1) ?: "")
        setText(typed.getString(0) ?: "")
        typed.recycle()
    }

    fun setHint(hint: String) {
        metControl.hint = hint
        // The floating label is given the same string as the hint.
        metControl.floatingLabelText = hint
    }

    fun setText(text: String) {
        metControl.setText(text)
        // Puts the cursor after the new text. The setText call before it also fires the watcher,
        // which updates the icon.
        metControl.setSelection(text.length)
    }

    fun setTextColor(color: Int) {
        metControl.setTextColor(color)
    }

    fun getEditText(): MaterialEditText {
        return metControl
    }

    fun getText(): String {
        return metControl.text.toString()
    }

    fun getTrimText(): String {
        // trim drops whitespace at both ends, then every remaining space character is removed: "
        // a b " becomes "ab".
        return metControl.text.toString().trim().replace(" ", "")
    }

    fun getHint(): String {
        return metControl.hint.toString()
    }

    fun setCanEdit(canEdit: Boolean) {
        metControl.isFocusable = canEdit
        metControl.isFocusableInTouchMode = canEdit
        // Turning editing on pulls focus into the editor. Turning it off drops focus, which hides
        // the icon through the focus listener if the editor had focus.
        if (canEdit) metControl.requestFocus() else metControl.clearFocus()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Forwarded because enabling or disabling the frame does not change its child editor.
        metControl.isEnabled = enabled
    }

    fun addTextChangedListener(tw: TextWatcher) {
        metControl.addTextChangedListener(tw)
    }

    fun removeTextChangedListener(tw: TextWatcher) {
        metControl.removeTextChangedListener(tw)
    }

    fun setSelection(pos: Int) {
        metControl.setSelection(pos)
    }

    fun setInputType(type: Int) {
        metControl.inputType = type
    }

    fun focus() {
        metControl.requestFocus()
    }

    override fun clearFocus() {
        super.clearFocus()
        // Also clears the inner editor, which can hold focus while the frame itself does not.
        metControl.clearFocus()
    }
}
