/*
 * Shows a verification code as a row of UnderlineTextView cells, with a transparent numeric
 * EditText laid over them to take keyboard input. Each change to the EditText goes through
 * afterTextChanged to setCode, which moves the typed characters into the first empty cells and
 * then clears the EditText again. A delete key press goes through onKey to deleteCode, which
 * empties the last filled cell. The cells and listeners are built in a post after inflation, so
 * they use the cell count, spacing, text size, color and show mode read from attributes, and
 * setNumber rebuilds them the same way. Filling the last cell reports the joined code to the
 * listener after a short delay.
 */
package com.zalvoto.zqfaeandroid.component.view.edittext

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.UnderlineTextView
import com.zalvoto.zqfaeandroid.util.CommonUtil

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * 方格验证码输入框。
 */
class MaterialCodeInputView : RelativeLayout, TextWatcher, View.OnKeyListener {

    /**
     * Values for mShowMode; setShowMode treats any value other than NORMAL as password dots.
     */
    companion object {
        const val NORMAL = 0 //显示正常文字
        const val PASSWORD = 1 //显示密码小黑点
    }

    /**
     * 可显示文字可设置为普通文字显示或者密码小黑点样式显示。
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ShowMode

    /**
     * Called by setCode once the last cell has been filled.
     */
    private var mOnInputCompleteListener: OnInputCompleteListener? = null //输入完成监听器。

    private lateinit var llContainer: LinearLayout //主容器。
    /**
     * Receives all keyboard input; it has no visible caret or background, so only the cells show
     * the code.
     */
    private lateinit var etMain: EditText

    /**
     * Read from attribute index 1, defaulting to -1; initCells builds nothing while it is zero or
     * below.
     */
    private var cellNumber = 0 //可输入的格子数量
    private var mDivideWidth = 0 //格子间隔宽度
    private var mTextSize = 0 //输入的文本大小
    private var mTextColor = 0  //输入的文本颜色
    @ShowMode
    private var mShowMode = NORMAL //文本显示的样式，普通文字或密码。

    /**
     * 构成格子的文本框们
     */
    private var tvCells = arrayOf<UnderlineTextView>()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Views are created before attributes are read because initAttrs can call setDivideWidth and
     * setGravity, which use llContainer.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews() //初始化视图
        initAttrs(attrs) //初始化传入的属性
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Posted so the cells are built after the current layout pass; initListener removes the
        // text watcher before adding it, so calling this again does not register it twice.
        llContainer.post {
            //初始化文字格子
            initCells()

            //初始化事件监听
            initListener()
        }
    }

    fun setOnCompleteListener(listener: OnInputCompleteListener?) {
        mOnInputCompleteListener = listener
    }

    /**
     * Joins the cell texts in order; empty cells add nothing, so a partly entered code gives a
     * shorter string.
     */
    fun getCode(): String {
        var code = ""
        for (i in 0 until cellNumber) {
            code += tvCells[i].text
        }

        return code
    }

    fun clear() {
        for (i in 0 until cellNumber) {
            tvCells[i].text = ""

            tvCells[i].hideBottomLine()
        }
    }

    fun getEditText(): EditText {
        return etMain
    }

    /**
     * Limits the EditText to the new length and rebuilds the cells and listeners; passing the
     * current number changes nothing.
     */
    fun setNumber(number: Int) {
        if (cellNumber != number) {
            cellNumber = number

            etMain.filters = arrayOf(InputFilter.LengthFilter(cellNumber))

            onFinishInflate()
        }
    }

    fun setDivideWidth(width: Int) {
        if (width != mDivideWidth) {
            mDivideWidth = width

            // The cell spacing itself comes from marginEnd, which initCells reads from
            // mDivideWidth when it builds the cells.
            llContainer.dividerDrawable = createDivideShape(mDivideWidth)
        }
    }

    fun setShowMode(showMode: Int) {
        if (mShowMode != showMode) {
            mShowMode = showMode

            for (tv in tvCells) {
                setShowMode(tv)
            }
        }
    }

    fun setCanEdit(canEdit: Boolean) {
        // Both are disabled so the keyboard can no longer feed the cells.
        isEnabled = canEdit
        etMain.isEnabled = canEdit
    }

    /**
     * Overridden so the alignment applies to the row of cells rather than to this RelativeLayout.
     */
    override fun setGravity(gravity: Int) {
        llContainer.gravity = gravity
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        // 设置获取焦点
        isFocusable = true
        isFocusableInTouchMode = true

        // The container and the EditText share these params, so the EditText spans the full width
        // of the row.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        //生成主容器
        llContainer = LinearLayout(context).apply {
            layoutParams = params

            orientation = LinearLayout.HORIZONTAL
        }
        addView(llContainer)

        //初始化输入框
        etMain = EditText(context).apply {
            layoutParams = params
            paint.isFakeBoldText = true //输入的文字加黑加粗。
            isCursorVisible = false //隐藏光标
            inputType = InputType.TYPE_CLASS_NUMBER //设置为数字键盘
            setBackgroundResource(R.color.transparent)
        }
        addView(etMain)
    }

    /**
     * 初始化属性
     */
    private fun initAttrs(attrs: AttributeSet?) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.MaterialCodeInputView)

        //初始化格子的数量
        cellNumber = ta.getInt(1, -1)

        //初始化格子之间的间隔宽度
        ta.getDimensionPixelSize(2, -1).let {
            if (it != -1) {
                setDivideWidth(it)
            }
        }

        //初始化输入的文本颜色
        mTextColor = ta.getColor(4, Color.argb(1, 0, 0, 0))

        //初始化输入的文本大小
        mTextSize = ta.getDimensionPixelSize(5, 14)

        //初始化输入文本的显示模式
        mShowMode = ta.getInt(3, NORMAL)

        //初始化主容器的对齐方式
        ta.getInt(0, -1).let {
            if (it != -1) {
                setGravity(it)
            }
        }

        ta.recycle()
    }

    /**
     * 初始化监听器
     */
    private fun initListener() {
        //文本变化
        etMain.removeTextChangedListener(this)
        etMain.addTextChangedListener(this)

        //监听删除按钮的点击
        etMain.setOnKeyListener(this)

        //获取焦点变化
        etMain.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                //显示光标
                showCaret()
            } else {
                //隐藏光标
                hideCaret()
            }
        }
    }

    /**
     * 初始化格子
     */
    private fun initCells() {
        if (cellNumber <= 0) return
        // Filled with placeholder cells first; each slot is replaced inside the loop below.
        tvCells = Array(cellNumber) { UnderlineTextView(context) } //初始化文本框格子数量
        llContainer.removeAllViews()

        for (i in 0 until cellNumber) {
            val tv = UnderlineTextView(context).apply {

                // Width 0 with weight 1 gives every cell an equal share; only the last cell has no
                // end margin, so 4 cells with a width of 10 leave three 10px gaps.
                val params = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
                )
                if (i < cellNumber - 1) {
                    params.marginEnd = mDivideWidth
                }
                layoutParams = params

                if (mTextSize != -1) {
                    paint.textSize = mTextSize.toFloat()
                }

                if (mTextColor != Color.argb(1, 0, 0, 0)) {
                    setTextColor(mTextColor)
                }

                gravity = Gravity.CENTER

                // Cells never take focus, so focus and key events stay with etMain.
                isFocusable = false

                setShowMode(this)
            }

            tvCells[i] = tv

            llContainer.addView(tv)
        }

        // Posted so the row has been measured; the EditText is then sized to the height of the
        // cells.
        llContainer.post {
            etMain.height = llContainer.measuredHeight
        }
    }

    /**
     * 创建分隔图形
     *
     * @param width 分隔线的宽度
     */
    private fun createDivideShape(width: Int): Drawable {
        val bgDrawable = GradientDrawable()
        bgDrawable.setSize(width, 0)
        return bgDrawable
    }

    private fun setShowMode(tv: TextView) {
        if (mShowMode == NORMAL) {
            tv.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            tv.transformationMethod = PasswordTransformationMethod.getInstance()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //do nothing
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //do nothing
    }

    /**
     * Every change is passed on, including the empty text that setCode itself writes, which
     * setCode ignores.
     */
    override fun afterTextChanged(s: Editable?) {
        //设置验证码
        setCode(s.toString())
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_DOWN is handled, so one press clears one cell; returning true consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            deleteCode()
            return true
        }
        return false
    }

    /**
     * 删除验证码
     */
    private fun deleteCode() {
        // Scans from the end for the last filled cell: with "1","2","","" it clears index 1, shows
        // its caret and hides the caret on index 2.
        for (i in cellNumber - 1 downTo 0) {
            val text = tvCells[i].text
            if (text.isEmpty()) continue

            tvCells[i].showCaret()

            tvCells[i].hideBottomLine()

            tvCells[i].text = ""

            if (i < tvCells.size - 1) {
                tvCells[i + 1].hideCaret()
            }

            break
        }
    }

    /**
     * 设置验证码。
     *
     * @param code 验证码
     */
    private fun setCode(code: String) {
        // The empty text written at the end of this method calls back into it through
        // afterTextChanged; returning here ends that loop.
        if (code.isEmpty()) return

        // Each character goes into the first empty cell; once every cell is full, the inner loop
        // finds no empty cell and the remaining characters are dropped.
        for (c in code) {
            for (i in 0 until cellNumber) {
                val text = tvCells[i].text
                if (text.isNotEmpty()) continue
                tvCells[i].hideCaret()
                tvCells[i].showBottomLine()
                tvCells[i].text = c.toString()

                if (i < tvCells.size - 1) {
                    tvCells[i + 1].showCaret()
                }

                // Filling the last cell schedules the completion callback through
                // CommonUtil.delay, so getCode runs when the callback fires.
                if (i == tvCells.size - 1) {
                    CommonUtil.delay(0.12f) {
                        mOnInputCompleteListener?.onInputComplete(getCode()) //输入完成
                    }
                }

                break
            }
        }

        // Clears the EditText so the next keystroke arrives as new text rather than being added to
        // text already placed in the cells.
        etMain.setText("")
    }

    /**
     * 显示光标
     */
    private fun showCaret() {
        // Only the first empty cell gets the caret, and no cell gets it when all are filled.
        for (tv in tvCells) {
            if (tv.text.isEmpty()) {
                tv.showCaret()
                break
            }
        }
    }

    /**
     * 隐藏光标
     */
    private fun hideCaret() {
        for (tv in tvCells.reversed()) {
            tv.hideCaret()
        }
    }

    interface OnInputCompleteListener {
        /**
         * 输入验证码完成。
         */
        fun onInputComplete(code: String)
    }
}
