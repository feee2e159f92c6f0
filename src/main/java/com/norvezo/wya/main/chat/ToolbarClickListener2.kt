/*
 * Second shared click listener; onClick is empty, so clicks have no effect.
 */
package com.norvezo.wya.main.chat

import android.view.View

internal object ToolbarClickListener2 : View.OnClickListener {
    override fun onClick(view: View) {
    }
}
