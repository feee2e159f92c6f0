/*
 * Serves a fixed list of fragments to a view pager by position, and reports the list size as the
 * page count. Every page title is empty.
 */
package com.norvezo.wya.main.onboarding

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class SubTabAdapter(manager: FragmentManager, private val context: Context, private val mFragmentList: List<Fragment>) : FragmentStatePagerAdapter(manager) {

    override fun getItem(position: Int): Fragment {

        // The pager only asks for positions below getCount, so the index stays within the list.
        return mFragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return ""
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

}
