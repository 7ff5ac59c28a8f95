/*
 * Formats an identity-number field as 6-4-4-4 groups split by spaces, capped at 18 characters, and
 * removes every x or X unless the first one is the last character. After writing the text back it
 * moves the cursor past any spaces inserted before it. The shouldStopChange flag skips the nested
 * change event raised by its own setText.
 */
package com.zalvoto.zqfaeandroid.component.watcher

import android.text.Editable
import android.text.TextWatcher

import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText

class CertNoTextWatcher(private val cet: ClearEditText) : TextWatcher {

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

            if (tmpStr.length > 18) {
                tmpStr = tmpStr.substring(0, 18)
            }

            // x 不在末位时去掉所有 x
            var certNoStr = tmpStr
            var nxIndex = tmpStr.indexOf("x", 0, true)
            if (nxIndex != -1) {
                // Index 17 is the final character; an x anywhere else is dropped, matched without
                // regard to case.
                if (nxIndex != 17)
                    certNoStr = tmpStr.replace("x", "", true)
            }

            var tmpCert = ""
            certNoStr.iterator().asSequence().forEachIndexed { index, c ->
                if (index == 6 || index == 10 || index == 14) {
                    tmpCert += " "
                }
                tmpCert += c
            }

            cet.setText(tmpCert)
            // Cursor position in the edited text; when nothing was removed it is shifted for
            // spaces, while deletions keep it as is.
            var selectionIndex = start + count

            if (before <= 0) {
                // Typing one digit at index 6 of "110101" gives 7, then 8, landing after "110101
                // 1".
                if (start == 6 || start == 11 || start == 16) {
                    // 光标右移+1(空格)
                    selectionIndex += 1
                } else if (start < 6) {
                    if (selectionIndex > 6) {
                        selectionIndex += 1
                    }
                    if (selectionIndex > 11) {
                        selectionIndex += 1
                    }
                    if (selectionIndex > 16) {
                        selectionIndex += 1
                    }
                } else if (7 <= start && 10 >= start) {
                    if (selectionIndex > 11) {
                        selectionIndex += 1
                    }
                    if (selectionIndex > 16) {
                        selectionIndex += 1
                    }
                } else if (12 <= start && 15 >= start) {
                    if (selectionIndex > 16) {
                        selectionIndex += 1
                    }
                }
            }

            // Clamps when truncation or x removal left the text shorter than the computed cursor.
            if (selectionIndex > tmpCert.length) {
                selectionIndex = tmpCert.length
            }

            cet.setSelection(selectionIndex)
        }
    }

}
