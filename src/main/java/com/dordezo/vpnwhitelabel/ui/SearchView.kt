/*
 * Search bar that switches between a placeholder (search icon plus "Type to search") and an
 * editing state with a single-line field and a cancel icon. holderState and searchState are the
 * two switches: they flip the visibility of the three children and hide or show the soft keyboard.
 * Every text change and the Done key go to searchCallback.onChange. The cancel icon first returns
 * the bar to the placeholder, then calls onCancel. searchCallback must be set before the bar is
 * first tapped, because entering the editing state clears the field and that already fires
 * onChange.
 */
package com.dordezo.vpnwhitelabel.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordezo.vpnwhitelabel.R

class SearchView : RelativeLayout {

    private var llHolder = LinearLayout(context)
    private val etSearch = EditText(context)
    private val ivCancel = ImageView(context)
    /**
     * Used without a check, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchCallback: SearchCallback

    constructor(context: Context) : super(context) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initState()
    }

    private fun initState() {

        setBackgroundResource(R.drawable.search_bg)

        // holder
        llHolder.orientation = LinearLayout.HORIZONTAL
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Centres the placeholder group in the bar, while the field and cancel icon centre
        // themselves vertically with their own rules.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        llHolder.layoutParams = params
        llHolder.gravity = Gravity.CENTER_VERTICAL
        val ivSearch = ImageView(context)
        ivSearch.setImageResource(R.drawable.ic_search)
        llHolder.addView(ivSearch)
        val searchText = TextView(context)
        searchText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        searchText.gravity = Gravity.CENTER_VERTICAL
        searchText.text = "Type to search"
        searchText.setTextAppearance(context, R.style.TextViewRobotoMedium)
        searchText.alpha = 0.5f
        searchText.setTextColor(resources.getColor(R.color.dark_grey_blue))
        searchText.textSize = 16f
        llHolder.addView(searchText)
        addView(llHolder)

        // cancel
        val cancelParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cancelParams.addRule(RelativeLayout.CENTER_VERTICAL)
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        cancelParams.marginEnd = dpToPx(10)
        ivCancel.layoutParams = cancelParams
        ivCancel.setImageResource(R.drawable.ic_cancel_small)
        ivCancel.alpha = 0.3f
        ivCancel.setOnClickListener {
            holderState()
            // The typed text stays in the field here, and searchState clears it on the next entry.
            searchCallback.onCancel()
        }
        addView(ivCancel)

        // edittext
        val editTextParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        editTextParams.marginStart = dpToPx(10)
        // Leaves 40 dp at the end so text does not run under the cancel icon, which sits 10 dp
        // from the end. At 240 dpi these are 60 px and 15 px.
        editTextParams.marginEnd = dpToPx(40)
        editTextParams.addRule(RelativeLayout.CENTER_VERTICAL)
        etSearch.layoutParams = editTextParams
        etSearch.setPadding(0, 0, 0, 0)
        etSearch.setTextAppearance(context, R.style.TextViewRobotoMedium)
        etSearch.setTextColor(resources.getColor(R.color.dark_grey_blue))
        etSearch.background = null
        etSearch.setSingleLine()
        etSearch.imeOptions = EditorInfo.IME_ACTION_DONE
        // On Done, the watcher has already reported the text, so this sends the same string once
        // more and then hides the keyboard. Returning true consumes the action.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            searchCallback.onChange(etSearch.text.toString())
            hideKeyboard()
            true
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Fires on every edit, including the clearing in searchState, so onChange also
                // receives empty strings.
                searchCallback.onChange(text.toString())
            }

        })
        addView(etSearch)

        // A click anywhere on the bar switches to editing; while editing it keeps the typed query.
        setOnClickListener {
            if (etSearch.visibility != View.VISIBLE) searchState()
        }

        // The bar starts in the placeholder state with the keyboard hidden.
        holderState()
    }

    fun holderState() {
        llHolder.visibility = View.VISIBLE
        etSearch.visibility = View.GONE
        ivCancel.visibility = View.GONE
        // Uses the root view's window token, so this hides the keyboard whichever view in the
        // window holds focus.
        hideKeyboard()
    }

    fun searchState() {
        llHolder.visibility = View.GONE
        etSearch.visibility = View.VISIBLE
        ivCancel.visibility = View.VISIBLE
        // Clearing first means each entry starts with an empty query and sends onChange(""). Focus
        // is requested next so the field is the input target when the keyboard is asked for.
        etSearch.setText("")
        etSearch.requestFocus()
        showKeyboard()
    }

    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etSearch, 0)
    }

    private fun hideKeyboard() {
        val mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr.hideSoftInputFromWindow(rootView.windowToken, 0)
    }

    /**
     * Both methods are abstract, so every implementer must handle both change and cancel.
     */
    interface SearchCallback {
        fun onChange(search: String)
        fun onCancel()
    }

    /**
     * Uses the unrounded density, as dpToPx does. At 420 dpi (2.625), dpToPx(10) gives 26 and
     * pxToDp(26f) gives about 9.9.
     */
    fun pxToDp(px: Float): Float {
        val density = context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return px / density
    }

    /**
     * The product is truncated, not the density: at 240 dpi (1.5) 10 dp gives 15 px.
     */
    fun dpToPx(dp: Int): Int {
        val density = context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return (dp * density).toInt()
    }
}
