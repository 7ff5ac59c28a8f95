/*
 * Lets a logged-in user search for friends to invite. Every edit of the input box cancels the
 * pending search, then either clears the list or posts the keyword and the user's phone to
 * uc/searchInviteFriends. The llPic layout shows whenever the list ends up empty.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.InviteFriendItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toast

class SearchFriendsActivity : BaseActivity() {
    /**
     * Created lazily on first use in initViews, and shared by every search.
     */
    private val dataAdapter: InviteFriendItemAdapter by lazy { InviteFriendItemAdapter(this, false, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_friends_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.searchFriends)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        findViewById<RecyclerView>(R.id.srvMain).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.srvMain).adapter = dataAdapter

        // afterTextChanged fires on every edit, including clearing the box, so one search goes out
        // per change of text.
        findViewById<ClearEditText>(R.id.cetInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                inputTextChangedHandler()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun initData() {
        // Checked once at start, and again on each search, because userInfo is read fresh every
        // time.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
        }
    }

    private fun inputTextChangedHandler() {
        // Cancelling first is meant to keep a single search in flight, so a late reply for an
        // older keyword does not overwrite newer results.
        WebRequest.cancel("https://ucapp.example/AppBackstage/uc/searchInviteFriends")

        val keyWord = findViewById<ClearEditText>(R.id.cetInput).getText().toString()

        // An empty box sends no request: the list is cleared in place, and with zero items llPic
        // always becomes visible.
        if (keyWord.isEmpty()) {
            dataAdapter.data.removeAll { true }
            dataAdapter.notifyDataSetChanged()
            findViewById<LinearLayout>(R.id.llPic).visibility = if(dataAdapter.data.size() > 0) View.GONE else View.VISIBLE
        } else {
            val userInfo = AppApplication.instance.userInfo

            if (userInfo == null) {
                R.string.pleaseLoginFirst.toast(this)
                finish()
            } else {
                // Escape the user input so it stays inside its quoted JSON value
                val escapedKeyWord = keyWord.replace("\\", "\\\\").replace("'", "\\'")
                // For the input O'Neil the keyword in the body becomes O\'Neil, and a single
                // backslash becomes two.
                val param = "{" +
                        "'keyWord' : '$escapedKeyWord'," +
                        " 'onlineReferrerPhone' : '${userInfo.phone}'" +
                        "}"

                // Only onSuccess changes the data, so a failed search leaves the previous results
                // shown; onAfter then sets llPic from the current item count.
                WebRequest.post(
                        param,
                        "uc/searchInviteFriends",
                        onSuccess = { data ->
                            dataAdapter.data = data
                            dataAdapter.notifyDataSetChanged()
                        },
                        onAfter = {
                            findViewById<LinearLayout>(R.id.llPic).visibility = if(dataAdapter.data.size() > 0) View.GONE else View.VISIBLE
                        }
                )
            }
        }
    }
}
