/*
 * Presenter bound to MainData.View that adds nothing to the base implementation.
 */
package com.norvezo.wya.main.core

import com.norvezo.wya.base.BaseMvpPresenterImpl

class MainPresenter: BaseMvpPresenterImpl<MainData.View>(), MainData.Presenter {

}
