/*
 * Ties each main-screen fragment class to an enum constant, so a fragment's Class can be mapped
 * back to its state.
 */
package com.norvezo.wya.base

import com.norvezo.wya.main.events.HeadEventFragment
import com.norvezo.wya.main.family.FamilyFragment
import com.norvezo.wya.main.friends.HeadFriendListFragment
import com.norvezo.wya.main.group.HeadGroupFragment
import com.norvezo.wya.main.home.HomeFragment
import com.norvezo.wya.main.settings.SettingsFragment
import com.norvezo.wya.main.social.SocialFragment
import com.norvezo.wya.main.social.comment.CommentFragment

enum class FragmentState(var fragment: Class<out AppFragment>) {

    F_HOME(HomeFragment::class.java),
    F_HEAD_FRIEND_LIST(HeadFriendListFragment::class.java),
    F_HEAD_EVENT(HeadEventFragment::class.java),
    F_HEAD_GROUP(HeadGroupFragment::class.java),
    F_SOCIAL(SocialFragment::class.java),
    F_FAMILY(FamilyFragment::class.java),
    F_SETTINGS(SettingsFragment::class.java),
    F_COMMENTS(CommentFragment::class.java);

    companion object {

        /**
         * Scans values() and compares each stored class by equality; a class that no constant
         * lists, even a subclass of a listed fragment, yields F_HOME.
         */
        fun getValue(value: Class<*>): FragmentState {
            return FragmentState.values().firstOrNull { it.fragment == value } ?: FragmentState.F_HOME
        }
    }
}
