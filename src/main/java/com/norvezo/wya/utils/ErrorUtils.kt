/*
 * Both public overloads turn their arguments into one message string and hand it to the private
 * showSnackbar. That method shows an indefinite snackbar with a single action and returns it, so
 * the caller can dismiss it later.
 */
package com.norvezo.wya.utils

import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.view.View

/**
 * Error snackbars with an action; a message id of 0 shows the exception's own text.
 */
object ErrorUtils {

    fun showSnackbar(view: View?, @StringRes errorMessage: Int, e: Exception?,
                     @StringRes actionLabel: Int, clickListener: View.OnClickListener): Snackbar {
        val error = e?.message ?: ""
        // For example, a message "No network" with exception text "timeout" gives "No network:
        // timeout". With no exception text it gives "No network". An id of 0 with a null exception
        // gives an empty text.
        val text = when {
            errorMessage == 0 -> error
            // view must not be null here or in the private overload, since both use view!!.
            error.isEmpty() -> view!!.context.getString(errorMessage)
            else -> view!!.context.getString(errorMessage) + ": " + error
        }
        return showSnackbar(view, text, actionLabel, clickListener)
    }

    fun showSnackbar(view: View?, @StringRes errorMessage: Int, @StringRes actionLabel: Int,
                     clickListener: View.OnClickListener): Snackbar {
        return showSnackbar(view, view!!.context.getString(errorMessage), actionLabel, clickListener)
    }

    private fun showSnackbar(view: View?, message: String, @StringRes actionLabel: Int,
                             clickListener: View.OnClickListener): Snackbar {
        val snackbar = Snackbar.make(view!!, message, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(actionLabel, clickListener)
        snackbar.show()
        return snackbar
    }
}
