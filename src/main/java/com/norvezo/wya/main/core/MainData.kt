/*
 * Declares the empty view and presenter contracts that MainPresenter and SettingsActivity
 * implement.
 */
package com.norvezo.wya.main.core

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView

object MainData {

    interface View : BaseMvpView

    interface Presenter : BaseMvpPresenter<View>

}
