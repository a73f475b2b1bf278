/*
 * Wraps a single-line EditText and a small clear icon in a rounded box 44 dp high, and passes
 * typing, the IME action and the first touch to one InputTextListener. setInputTextListener does
 * all the wiring. Its text watcher reports the text and also shows or hides the clear icon. Its
 * touch handlers take over focusing: they consume ACTION_DOWN, then focus the field and open the
 * keyboard 400 ms later. Call setParams and setInputTextListener after construction, because the
 * clear icon cannot appear until the listener is set.
 */
package com.dordezo.vpnwhitelabel.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.dordezo.vpnwhitelabel.R

class InputTextView : RelativeLayout {

    private val etContent = EditText(context)
    private val ivCancel = ImageView(context)

    constructor(context: Context) : super(context) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initState()
    }

    fun setParams(imeAction: Int, inputType: Int, hint: String) {
        etContent.imeOptions = imeAction
        etContent.hint = hint
        etContent.inputType = inputType
        // setTextAppearance also applies the style's text colour, so the explicit colour is set
        // after it to take precedence.
        etContent.setTextAppearance(context, R.style.TextViewRobotoMedium)
        etContent.setTextColor(resources.getColor(R.color.dark_grey_blue))
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setInputTextListener(inputTextListener: InputTextListener) {
        // Returning true consumes every editor action, so the IME's default handling of the action
        // chosen in setParams does not run.
        etContent.setOnEditorActionListener { textView, i, keyEvent ->
            inputTextListener.onImeAction()
            true
        }

        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // This watcher is the only place that shows the clear icon, so the icon stays
                // hidden until setInputTextListener has run.
                ivCancel.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                inputTextListener.onTextChange(text.toString())
            }

        })

        // The same handler is set on the box and on the field, so a tap anywhere in the box starts
        // input, not only a tap on the text.
        this.setOnTouchListener { v, event ->
            onTouch(event.action, inputTextListener)
        }
        etContent.setOnTouchListener { v, event ->
            onTouch(event.action, inputTextListener)
        }
    }

    fun setText(text: String) {
        etContent.setText(text)
        // Puts the cursor after the last character. setText also fires the watcher, so a
        // registered listener gets the new text and the clear icon updates.
        etContent.setSelection(text.length)
    }

    fun getText(): String {
        return etContent.text.toString()
    }

    private fun initState() {
        setBackgroundResource(R.drawable.edit_text_rounded_bg)

        // Full width and 44 dp high, which is 88 px at 320 dpi (2.0).
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44))

        // cancel
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        params.marginEnd = dpToPx(10)
        ivCancel.layoutParams = params
        ivCancel.visibility = View.GONE
        ivCancel.setImageResource(R.drawable.ic_cancel_small)
        ivCancel.alpha = 0.3f
        ivCancel.setOnClickListener {
            // Clearing goes through the watcher, which hides the icon and reports an empty string.
            etContent.setText("")
        }
        addView(ivCancel)

        // edittext
        val marginParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        marginParams.marginStart = dpToPx(10)
        // The 40 dp end margin keeps the text out from under the icon, which sits 10 dp from the
        // end.
        marginParams.marginEnd = dpToPx(40)
        marginParams.addRule(RelativeLayout.CENTER_VERTICAL)
        etContent.setPadding(0, 0, 0, 0)
        etContent.layoutParams = marginParams
        etContent.background = null
        etContent.setSingleLine()
        etContent.setHintTextColor(resources.getColor(R.color.slate_alpha))
        addView(etContent)
    }

    private fun onTouch(action: Int, inputTextListener: InputTextListener): Boolean {
        // Consuming ACTION_DOWN stops the EditText's own touch handling, so focus and the keyboard
        // are handled here by hand after the delay. Later actions of the same gesture return
        // false.
        if (action == MotionEvent.ACTION_DOWN) {
            inputTextListener.onInputStart()
            postDelayed({
                etContent.requestFocus()
                showKeyboard()
            }, 400)
            return true
        }
        return false
    }

    /**
     * The product is truncated, not the density: at 480 dpi 10 dp gives 30 px, and at 240 dpi (1.5)
     * it gives 15 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return (dp * density).toInt()
    }

    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etContent, 0)
    }

    private fun hideKeyboard() {
        val mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr.hideSoftInputFromWindow(rootView.windowToken, 0)
    }

    /**
     * Each method has an empty default, so implementers override only the events they need.
     */
    interface InputTextListener {
        fun onTextChange(text: String) {}
        fun onImeAction() {}
        fun onInputStart() {}
    }
}
