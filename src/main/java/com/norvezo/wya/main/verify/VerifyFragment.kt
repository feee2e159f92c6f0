/*
 * Shows a four-box code entry screen and passes the joined code, or a resend request, to the
 * presenter, but only after a network check passes. initViews2 attaches the fragment to its
 * presenter and copies the stored access token into PrefKeys. It then wires the verify button and
 * resend link, and installs back-key blocking, focus movement between the boxes and a layout
 * listener. Results return through the showUpdatedData overloads, which show the server message in
 * a snackbar; a verify result may also mark the phone as verified and add the onboarding fragment.
 * Views are looked up by id at each use rather than kept in fields.
 */
package com.norvezo.wya.main.verify

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.login.VerifyPresenter
import com.norvezo.wya.main.onboarding.OnboardingFragment
import com.norvezo.wya.main.signup.SignUpPresenter
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.ResendCodeModel
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.VerifyModel
import com.norvezo.wya.model.VerifyRequest
import com.norvezo.wya.utils.PrefKeys
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.widget.SegmentedTab
import de.hdodenhof.circleimageview.CircleImageView

class VerifyFragment : BaseFragment<Verify.View, Verify.Presenter>(), Verify.View {

    override fun getLayoutId(): Int = R.layout.fragment_verify

    var TAG = VerifyFragment::class.java.canonicalName
    var mPresenter: Verify.Presenter = VerifyPresenter()
    var mView: Verify.View = this

    override fun initViews2(savedInstanceState: Bundle?, contentView: android.view.View) {
        mPresenter.attachView(mView)

        val prefrenceHelper = PrefrenceHelper(context)
        // The token goes into the shared PrefKeys.TOKEN before any verify or resend request can be
        // sent from this screen.
        PrefKeys.TOKEN = prefrenceHelper.getValueString("access_token")
        Log.i(TAG, "PREF_ACCESS_TOKEN loaded")

        val btnVerify = view.findViewById<Button>(R.id.btnVerify);

        btnVerify.setOnClickListener {
            Utility.hideKeyboard(activity)

            val edtFirst = view.findViewById<EditText>(R.id.edtFirst)
            val strFirst = edtFirst.text.toString()
            val edtSecond = view.findViewById<EditText>(R.id.edtSecond)
            val strSecond = edtSecond.text.toString()
            val edtThird = view.findViewById<EditText>(R.id.edtThird)
            val strThird = edtThird.text.toString()
            val edtFourth = view.findViewById<EditText>(R.id.edtFourth)
            // The boxes are joined in order, so entering "4", "7", "0" and "2" gives "4702".
            val strFullOTP = strFirst + strSecond + strThird + edtFourth.text.toString()

            Log.i(TAG, "OTP entered")

            // The network check runs first, so with no connection the user sees the network
            // message even if a box is empty.
            if (Utility.isNetworkAvailable(activity)) {
                if (isOTPValid()) {
                    val verifyRequest = VerifyRequest(strFullOTP);
                    mPresenter.loadUpdatedData(activity, verifyRequest)
                } else {
                    (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.invalid_otp))
                }
            } else {
                (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }
        }

        // Pressing resend sends no request body; the presenter's reply arrives in the
        // ResendCodeModel overload of showUpdatedData.
        val tvResendCode = view.findViewById<TextView>(R.id.tvResendCode);
        tvResendCode.setOnClickListener {
            if (Utility.isNetworkAvailable(activity)) {
                mPresenter.loadUpdatedData(activity)
            } else {
                (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            }
        }

        // These three setup calls need the inflated view, which is why they run at the end of
        // initViews2.
        disableBackPressed();
        autoFocusToOTPView()
        keyboardHideListener();
    }

    /**
     * Typing one character moves focus to the next box, and clearing a box moves it back. The
     * first box only moves forward and the fourth only moves back.
     */
    private fun autoFocusToOTPView() {
        view.findViewById<EditText>(R.id.edtFirst).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString().length == 1) {
                    view.findViewById<EditText>(R.id.edtSecond).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        view.findViewById<EditText>(R.id.edtSecond).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString().length == 1) {
                    view.findViewById<EditText>(R.id.edtThird).requestFocus()
                } else if (s.toString().length == 0) {
                    view.findViewById<EditText>(R.id.edtFirst).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        view.findViewById<EditText>(R.id.edtThird).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString().length == 1) {
                    view.findViewById<EditText>(R.id.edtFourth).requestFocus()
                } else if (s.toString().length == 0) {
                    view.findViewById<EditText>(R.id.edtSecond).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        view.findViewById<EditText>(R.id.edtFourth).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.toString().length == 0) {
                    view.findViewById<EditText>(R.id.edtThird).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * The layout must be focusable in touch mode for requestFocus to succeed, and key events only
     * reach this listener while the layout holds focus. Returning true for a back ACTION_DOWN
     * consumes it; every other key event, including the back ACTION_UP, returns false and is left
     * to normal handling.
     */
    private fun disableBackPressed() {
        val layout = view.findViewById<ConstraintLayout>(R.id.clVerify)
        layout.isFocusableInTouchMode = true
        view.findViewById<ConstraintLayout>(R.id.clVerify).requestFocus()
        view.findViewById<ConstraintLayout>(R.id.clVerify).setOnKeyListener { v, keyCode, event -> event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK }
    }


    override fun bindToolbarViews(
        tvTitle: TextView,
        tvSubtitle: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        toolbarLayout: RelativeLayout?,
        ivProfile: CircleImageView?,
        tvFamilyName: TextView?
    ) {
        (activity as BaseActivity<*, *>).supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        // This SegmentedTab is looked up in the hosting activity, not in the fragment's layout,
        // and is hidden while this screen is shown.
        activity.findViewById<SegmentedTab>(com.norvezo.wya.production.R.id.segmentedTab)
            .visibility = View.GONE
        tvTitle.text = resources.getString(R.string.lbl_verification)
        tvTitle.text
        removeTitleMargin(tvTitle)

        // The non-null assertion means callers must always pass a subtitle view here, although the
        // parameter is nullable.
        tvSubtitle!!.visibility = View.GONE
        ivNotification.visibility = View.GONE

    }


    private fun removeTitleMargin(tvTitle: TextView) {
        // Margins are cleared only when the title's layout params support margins. requestLayout
        // makes the new zero margins take effect.
        if (tvTitle.layoutParams is ViewGroup.MarginLayoutParams) {
            val params = tvTitle.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            tvTitle.requestLayout()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The action bar is shown if a previous screen hid it, so the toolbar configured in
        // bindToolbarViews is visible.
        if (!(activity as AppCompatActivity).supportActionBar!!.isShowing) {
            (activity as AppCompatActivity).supportActionBar!!.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the home item is handled, by popping the back stack; false lets other items be
        // handled elsewhere.
        if (item!!.itemId == android.R.id.home) {
            fragmentManager.popBackStack()
            return true
        }
        return false
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showMessage(msg: String) {
        // The null check skips the snackbar when the fragment is no longer attached to an
        // activity.
        if (activity != null) (activity as BaseActivity<*, *>).showSnackbar(msg)
    }

    override fun error(message: String?) {

    }

    override fun showUpdatedData(verify: VerifyModel) {
        Log.i(TAG, "showUpdatedData response: " + verify.toString())
        (activity as BaseActivity<*, *>).showSnackbar(verify.message!!)
        // === compares references, not text. Whenever the else branch runs, it stores
        // is_phone_verified as true and adds OnboardingFragment into R.id.main, tagged with
        // SignUpPresenter's canonical name.
        if (verify.message === "Phone verified successfully.") {

        } else {
            SharedPreferenceUtil.putValue("is_phone_verified", true);
            val transaction = fragmentManager.beginTransaction()
            addOrGetFragment(
                transaction, R.id.main, SignUpPresenter::class.java.canonicalName,
                OnboardingFragment()
            )
        }
    }

    override fun showUpdatedData(resendCodeModel: ResendCodeModel) {
        (activity as BaseActivity<*, *>).showSnackbar(resendCodeModel.message!!)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
    }

    /**
     * The code is treated as complete only when all four boxes are non-empty. No other check on
     * the characters is made here.
     */
    private fun isOTPValid(): Boolean {
        return (view.findViewById<EditText>(R.id.edtFirst).text.toString().length > 0 &&
                view.findViewById<EditText>(R.id.edtSecond).text.toString().length > 0 &&
                view.findViewById<EditText>(R.id.edtThird).text.toString().length > 0 &&
                view.findViewById<EditText>(R.id.edtFourth).text.toString().length > 0)
    }

    private fun keyboardHideListener() {
        val layout = view.findViewById<ConstraintLayout>(R.id.clVerify)
        // The keyboard height is worked out as the root view height minus the visible window frame
        // height. For example, a 1920 root with frame 0..1920 gives 0, so back blocking is applied
        // again. A frame of 0..1100 gives 820, above 500, so nothing is done while the keyboard is
        // open.
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                // The safe call skips the work once the fragment's view is gone but this listener
                // is still registered.
                if (view?.findViewById<ConstraintLayout>(R.id.clVerify) != null) {
                    view.findViewById<ConstraintLayout>(R.id.clVerify).getWindowVisibleDisplayFrame(r)
                    val screenHeight = view.findViewById<ConstraintLayout>(R.id.clVerify).rootView.height
                    val keypadHeight = screenHeight - (r.bottom - r.top)
                    if (keypadHeight <= 500) {
                        disableBackPressed()
                    }
                }
            }
        })
    }

}
