/*
 * Shows a blocking, indeterminate progress dialog hosted in a DialogFragment, which the
 * companion's show adds and hide removes. Both use one fixed fragment tag, so show adds nothing
 * while a fragment with that tag is found, and hide removes whichever one is found. The message is
 * a string resource id that newInstance stores in the arguments bundle and onCreateDialog reads
 * back, so it survives when the framework recreates the fragment.
 */
package com.norvezo.wya.main.chat

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.KeyEvent

import com.norvezo.wya.App
import com.norvezo.wya.R

class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity)
        // Reads the id that newInstance put in the arguments and resolves it to text.
        dialog.setMessage(getString(arguments.getInt(ProgressDialogFragment.Companion.ARG_MESSAGE_ID)))
        dialog.isIndeterminate = true
        // With cancel and outside touches turned off, and back swallowed below, only code such as
        // hide() takes the dialog down.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Swallow the back key so the dialog cannot be dismissed by the user
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK })
        return dialog
    }

    companion object {
        private val TAG = "ProgressDialogFragment"
        private val ARG_MESSAGE_ID = "message_id"

        @JvmOverloads
        fun show(fm: FragmentManager, @StringRes messageId: Int = R.string.loading) {
            Log.d(ProgressDialogFragment.Companion.TAG, "show")

            if (fm.findFragmentByTag(ProgressDialogFragment.Companion.TAG) == null) {
                Log.d(ProgressDialogFragment.Companion.TAG, "fm.findFragmentByTag(TAG) == null")

                // commitAllowingStateLoss lets this run after the activity has saved its state, at
                // the cost that the change may not be restored.
                fm.beginTransaction()
                        .add(newInstance(messageId), ProgressDialogFragment.Companion.TAG)
                        .commitAllowingStateLoss()
            }
        }

        fun hide(fm: FragmentManager) {
            // The nullable cast yields null when no fragment carries the tag, which makes hide a
            // no-op.
            val fragment = fm.findFragmentByTag(ProgressDialogFragment.Companion.TAG) as DialogFragment?

            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
                Log.d(ProgressDialogFragment.Companion.TAG, "fm.beginTransaction().remove(fragment)" + fragment)
            }
        }

        fun newInstance(@StringRes messageId: Int): ProgressDialogFragment {
            val args = Bundle()
            args.putInt(ARG_MESSAGE_ID, messageId)

            val progressDialogFragment = ProgressDialogFragment()
            progressDialogFragment.arguments = args

            Log.d(ProgressDialogFragment.Companion.TAG, "newInstance = $progressDialogFragment")
            return progressDialogFragment
        }
    }
}
