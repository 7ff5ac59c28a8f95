/*
 * Formats a phone number field as 3-4-4 groups split by spaces, keeping at most 11 characters,
 * then restores the cursor past any spaces inserted before it. The shouldStopChange flag skips the
 * nested change event raised by its own setText.
 */
package com.zalvoto.zqfaeandroid.component.watcher

import android.text.Editable
import android.text.TextWatcher

import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText

class PhoneTextWatcher(private val cet: ClearEditText) : TextWatcher {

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

            if (tmpStr.length > 11) {
                tmpStr = tmpStr.substring(0, 11)
            }

            var numStr = ""
            tmpStr.iterator().asSequence().forEachIndexed { index, c ->
                if (index == 3 || index == 7) {
                    numStr += " "
                }
                numStr += c
            }

            cet.setText(numStr)
            var selectionIndex = start + count

            // Only edits that removed nothing shift the cursor; deletions keep start + count.
            if (before <= 0) {
                // Typing at a space position, e.g. one digit after "138" at index 3, moves the
                // cursor from 4 to 5, after "138 1".
                if (start == 3 || start == 8) {
                    // 光标右移+1(空格)
                    selectionIndex += 1
                } else if (start < 3) {
                    if (selectionIndex > 3) {
                        selectionIndex += 1
                    }
                    if (selectionIndex > 8) {
                        selectionIndex += 1
                    }
                } else if (4 <= start && 7 >= start) {
                    if (selectionIndex > 8) {
                        selectionIndex += 1
                    }
                }
            }

            // Clamps the cursor when the 11-character cap shortened the text.
            if (selectionIndex > numStr.length) {
                selectionIndex = numStr.length
            }

            cet.setSelection(selectionIndex)
        }
    }

}
