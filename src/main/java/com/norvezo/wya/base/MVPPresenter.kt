/*
 * Empty presenter marker, contravariant in its MvpView type V.
 */
package com.norvezo.wya.base

interface MVPPresenter<in V : MvpView>
