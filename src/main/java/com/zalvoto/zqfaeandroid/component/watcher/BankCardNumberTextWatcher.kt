/*
 * Regroups the field's text into blocks of four characters split by spaces after each edit, writes
 * it back and puts the cursor at the end. The shouldStopChange flag skips the nested change event
 * raised by its own setText.
 */
package com.zalvoto.zqfaeandroid.component.watcher

import android.text.Editable
import android.text.TextWatcher

import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText

class BankCardNumberTextWatcher(private val cet: ClearEditText) : TextWatcher {

    private var shouldStopChange = false

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (shouldStopChange) {
            shouldStopChange = false
            return
        } else {
            shouldStopChange = true

            val str = s?.toString() ?: ""
            var tmpStr = str.trim().replace(" ", "")

            var numStr = ""
            tmpStr.iterator().asSequence().forEachIndexed { index, c ->
                numStr += c
                if ((index + 1) % 4 == 0) {
                    // A space follows every fourth character, so "12345678" becomes "1234 5678 "
                    // before the trailing space is trimmed.
                    numStr += " "
                }
            }

            numStr = numStr.trim()
            cet.setText(numStr)
            cet.setSelection(numStr.length)
        }
    }
}
