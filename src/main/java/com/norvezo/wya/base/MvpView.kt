/*
 * Minimal view contract: show a message, show or hide loading.
 */
package com.norvezo.wya.base

interface MvpView {
    fun showMessage(msg: String)

    fun showLoading()

    fun hideLoading()
}
