/*
 * Lets a logged-in user set or clear the location on their profile. onCreate wires the back and
 * confirm buttons, then fills the input from the cached AppApplication user, or closes if no one
 * is logged in. On confirm the input is checked against the stored location and posted to
 * "uc/setUserLocation" inside the button's loading animation. Editing is locked while the request
 * runs. Every outcome unlocks it through stopLoading, and a successful post also updates the
 * cached user and closes the page.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.os.Bundle
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.set_location_activity.*
import org.json.JSONObject

class SetLocationActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.set_location_activity)
		initTitle()
		initViews()
		initData()
	}

	private fun initTitle() {
		itvLeft.setOnClickListener {
			finish()
		}
	}

	private fun initViews() {
		lbConfirm.setOnClickListener {
			ScreenUtil.hideSoftKeyboard(this, cetLocation.getEditText())
			// The keyboard is hidden before the double-click check, so it is hidden even when a
			// repeated tap is dropped.
			if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
			onConfirmClickHandler()
		}
	}

	private fun initData() {
		val userInfo: UserInfo?
		val tUserInfo = AppApplication.instance.userInfo
		if (tUserInfo == null) {
			R.string.pleaseLoginFirst.toast(this)
			finish()
			return
		} else {
			userInfo = tUserInfo
		}

		if (userInfo.location.isNotEmpty()) {
			cetLocation.setText(userInfo.location)
		}
	}

	private fun onConfirmClickHandler() {
		val userInfo: UserInfo?
		val tUserInfo = AppApplication.instance.userInfo
		if (tUserInfo == null) {
			R.string.pleaseLoginFirst.toast(this)
			return
		} else {
			userInfo = tUserInfo
		}

		val location = cetLocation.getTrimText()
		// Both empty means there is nothing to set or delete, so the request is skipped.
		if (location.isEmpty() && userInfo.location.isEmpty()) {
			Snacky.builder().setView(cetLocation).setText(R.string.pleaseInputLocation).error().show()
			return
		} else if (location.compareTo(userInfo.location) == 0) {
			Snacky.builder().setView(cetLocation).setText(R.string.inputLocationIsEqualToOldLocation).error().show()
			return
		}
		// The input stays locked from here until a stopLoading callback runs setPageEditable(true)
		// on success, server error or network error.
		setPageEditable(false)
		lbConfirm.startLoading({
			val postData = JSONObject()
					.put("account", userInfo.account)
					.put("location", location)
					.toString()
			// On success the cached user is updated before the page closes. For example, with an
			// old value "abc" and an empty input, it shows deleteLocationSuccess.
			WebRequest.post(
					postData,
					"uc/setUserLocation",
					errMsgView = cetLocation,
					onSuccess = {
						userInfo.location = location
						AppApplication.instance.userInfo = userInfo
						lbConfirm.stopLoading(true, doThingsAfterStop = {
							if (location.isEmpty()) {
								R.string.deleteLocationSuccess.toast(this)
							} else {
								R.string.setLocationSuccess.toast(this)
							}
							finish()
							setPageEditable(true)
						})
					},
					onError = { _, _ ->
						lbConfirm.stopLoading(false, doThingsAfterStop = {
							setPageEditable(true)
						})
					},
					onNetError = {
						lbConfirm.stopLoading(false, doThingsAfterStop = {
							setPageEditable(true)
						})
					}
			)
		})
	}

	/**
	 * Toggles only the input's editability and leaves the confirm button untouched.
	 */
	fun setPageEditable(canEdit: Boolean) {
		cetLocation.setCanEdit(canEdit)
	}
}
