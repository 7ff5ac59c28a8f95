/*
 * Lets a logged-in user change the login password. The screen closes at once if no user is stored
 * on the application. The confirm button checks both fields, then posts the user's phone with the
 * old and new passwords, each passed through toMd5. While the request runs, both fields are locked
 * and the button shows loading. Every outcome unlocks them, and success also clears the stored
 * user and returns to the main activity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.password

import android.os.Bundle
import android.text.InputType
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.checkLoginPassword
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.modify_login_password_activity.*

/**
 * Description : 修改登录密码
 */
class ModifyLoginPasswordActivity: BaseActivity()
{
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.modify_login_password_activity)
		initTitle()
		initViews()
		initData()
	}

	private fun initTitle()
	{
		itvLeft.setOnClickListener { finish() }
	}

	private fun initViews()
	{
		// The two flags occupy separate bits, so adding them gives the same value as a bitwise or:
		// a masked text field.
		cetOldPwd.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD)
		cetNewPwd.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD)

		lbConfirm.setOnClickListener {
			// The keyboard is hidden before the double-click check, so even a tap that is ignored
			// dismisses it.
			ScreenUtil.hideSoftKeyboard(this, cetNewPwd.getEditText())
			if (CommonUtil.isFastDoubleClick())
			{
				return@setOnClickListener
			}
			onConfirmClickHandler()
		}
	}

	private fun initData()
	{
		if (null == AppApplication.instance.userInfo)
		{
			R.string.pleaseLoginFirst.toast(this)
			finish()
		}
	}

	private fun onConfirmClickHandler()
	{
		val oldPwd = cetOldPwd.getText()
		val newPwd = cetNewPwd.getText()

		// The checks run in order and the first failure shows its error under that field and
		// stops. For example, old "abc" and new "abc" pass both emptiness checks and fail
		// equality, so checkLoginPassword is never reached.
		when
		{
			oldPwd.isEmpty() ->
			{
				Snacky.builder().setView(cetOldPwd).setText(
						R.string.oldLoginPwdCanNotNull).error().show()
				return
			}
			newPwd.isEmpty() ->
			{
				Snacky.builder().setView(cetNewPwd).setText(
						R.string.newLoginPwdCanNotNull).error().show()
				return
			}
			newPwd == oldPwd ->
			{
				Snacky.builder().setView(cetNewPwd).setText(
						R.string.oldLoginPswIsEqualWithNewLoginPsw).error().show()
				return
			}
			!newPwd.checkLoginPassword() ->
			{
				Snacky.builder().setView(cetNewPwd).setText(
						R.string.invalidLoginPsw).error().show()
				return
			}
		}

		// The user is read again here because the field can become null after onCreate.
		val userInfo = AppApplication.instance.userInfo
		if (null == userInfo)
		{
			R.string.pleaseLoginFirst.toast(this)
			return
		}

		// The fields are locked before the request starts, so the values can't be edited while it
		// is loading.
		setPageEditable(false)
		lbConfirm.startLoading {

			WebRequest.post(
					"{'phone' : '${userInfo.phone}', 'oldPwd' : '${oldPwd.toMd5()}', 'newPwd' : '${newPwd.toMd5()}'}",
					"uc/modifyLoginPwd", errMsgView = cetNewPwd, onSuccess = {
				R.string.loginPwdModifySuccessPleaseRelogin.toast(this)
				AppApplication.instance.userInfo = null
				lbConfirm.stopLoading(true) {
					// This runs after the button's success animation, and userInfo was already
					// cleared before the main activity starts.
					setPageEditable(true)
					AppApplication.instance.startMainActivity(this)
				}
			}, onError = { _, _ ->
				lbConfirm.stopLoading(false) {
					// Error paths only unlock the fields, keeping the typed text for a retry.
					setPageEditable(true)
				}
			}, onNetError = {
				lbConfirm.stopLoading(false) {
					setPageEditable(true)
				}
			})
		}
	}

	fun setPageEditable(canEdit: Boolean)
	{
		cetOldPwd.setCanEdit(canEdit)
		cetNewPwd.setCanEdit(canEdit)
	}
}
