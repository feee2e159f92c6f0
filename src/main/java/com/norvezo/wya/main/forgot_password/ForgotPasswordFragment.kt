/*
 * Shows the forgot-password form, validates the typed email and asks the presenter to send the
 * reset request. The fragment is its own view: it creates the presenter, attaches it once the
 * layout is bound, and gets replies back through showUpdatedData or showMessage as snackbars on
 * the host activity. The toolbar gets a title and a back arrow, and the home item pops this
 * fragment off the back stack. The host is cast to BaseActivity in several places, so it must be
 * one.
 */
package com.norvezo.wya.main.forgot_password

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.model.ForgotPasswordModel
import com.norvezo.wya.model.ForgotPasswordRequest
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView

class ForgotPasswordFragment : BaseFragment<ForgotPassword.View, ForgotPassword.Presenter>(), ForgotPassword.View {

    lateinit var trans: FragmentTransaction

    var TAG = ForgotPasswordFragment::class.java.canonicalName

    /**
     * Declared without initializers, so the init block must assign both before use; mView is this
     * fragment itself.
     */
    var mPresenter: ForgotPassword.Presenter

    var mView: ForgotPassword.View

    init {
        this.mPresenter = ForgotPasswordPresenter()
        this.mView = this
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_forgot_password
    }

    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        // Needed for the fragment to receive onOptionsItemSelected, which handles the toolbar's
        // back arrow.
        setHasOptionsMenu(true)
        // Attaching here lets the presenter's callbacks reach this fragment; without it, replies
        // are dropped.
        mPresenter.attachView(mView)

        trans = fragmentManager.beginTransaction()

        getView().findViewById<Button>(R.id.btnSubmit).setOnClickListener {

            val stEmail = getView().findViewById<TextInputLayout>(R.id.textInputEmail).editText!!.getText().toString()

            // Clears any error left from an earlier attempt before validating again.
            getView().findViewById<TextInputLayout>(R.id.textInputEmail).isErrorEnabled = false
            setValidationForgotPasswordApi(stEmail, getView().findViewById<TextInputLayout>(R.id.textInputEmail))
        }
    }

        /**
         * Reaches its last lines only to show an inline error, because a valid email either sends
         * the request or shows a no-network snackbar, and both paths return early. For example, an
         * empty field sets error_empty_email unless isValidLength accepts the empty text, in which
         * case nothing is shown.
         */
        private fun setValidationForgotPasswordApi(stEmail: String, textInputEmail: TextInputLayout) {
            var stringId = 0
            Utility.hideKeyboardFrom(activity, textInputEmail.editText!!)
            if (stEmail.length > 0) {
                if (Utility.isValidEMail(stEmail) == false) {
                    stringId = R.string.invalid_email
                } else {
                    // The network check comes before the presenter call, so no progress dialog
                    // appears when offline.
                    if (Utility.isNetworkAvailable(activity)) {
                        val forgotPasswordRequest = ForgotPasswordRequest(stEmail, "android")
                        Log.i(TAG, "ForgotPasswordRequest: " + forgotPasswordRequest.toString())
                        mPresenter.loadUpdatedData(activity, forgotPasswordRequest)
                    } else {
                        (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
                        return
                    }
                    return
                }
            } else {
                if (Utility.isValidLength(stEmail)){
                 return
                }
                stringId = R.string.error_empty_email
            }
            // stringId is always set by this point, because every path that would leave it at 0
            // has already returned.
            val string = getString(stringId)
            textInputEmail.error = string
            textInputEmail.isErrorEnabled = true

        }

        override fun bindToolbarViews(title: TextView, txtTitleSkip: TextView?, ivNotification: ImageView,
                                      ivSearch: ImageView, ivAdd: ImageView, rlSearch: RelativeLayout?, ivProfile: CircleImageView?, ivBack: TextView?) {
            title.setText(R.string.tittle_forgot_password)
            (activity as BaseActivity<*, *>).getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            // The toolbar lives in the activity's layout, so it is looked up there rather than in
            // the fragment's view.
            val mToolbar = activity.findViewById<View>(com.google.android.gms.R.id.toolbar) as Toolbar
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
            txtTitleSkip!!.setVisibility(View.GONE)
            ivNotification.setVisibility(View.GONE)
        }

        override fun onAttach(context: Context?) {
            // Makes the action bar visible as soon as the fragment attaches, before its views are
            // bound.
            super.onAttach(context)
            (activity as AppCompatActivity).getSupportActionBar()!!.show()

        }

//==================================================================================================
//                                       Call Back Listener
//==================================================================================================

        override fun error(message: String?) {

        }

        override fun onOptionsItemSelected(item: MenuItem?): Boolean {
            when (item!!.getItemId()) {
                android.R.id.home ->
                {
                    Utility.hideKeyboard(activity)
                    trans.setCustomAnimations(R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right)

                    // Popping returns to whichever fragment was below on the back stack, and
                    // returning true marks the home press as handled.
                    fragmentManager.popBackStack()

                    return true
                }
                else -> return false
            }
        }

        override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
            Toaster.shortToast(resOnlyMessage.message)
        }

        override fun showUpdatedData(respondInviteModel: RespondInviteModel) {}

        /**
         * Guarded because the reply can arrive after the fragment has detached, when activity is
         * null. The reply's message must also be non-null.
         */
        override fun showUpdatedData(forgotPasswordModel: ForgotPasswordModel) {
            if (activity != null) {
                (activity as BaseActivity<*, *>).showSnackbar(forgotPasswordModel.message!!)
            }
        }

        /**
         * Presenter error text lands here; it is skipped when the fragment is detached.
         */
        override fun showMessage(msg: String) {
            if (activity != null) {
                (activity as BaseActivity<*, *>).showSnackbar(msg)
            }
        }
    }
