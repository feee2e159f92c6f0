/*
 * Common base type for app fragments; passDataBetweenFragment casts looked-up fragments to it.
 */
package com.norvezo.wya.base

import android.support.v4.app.Fragment

abstract class AppFragment : Fragment()
