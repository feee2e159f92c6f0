/*
 * Keeps a stack of fragments for one activity container and mirrors each push, move and pop in a
 * FragmentTransaction. New fragments are tagged with their class name and added on top, with the
 * old top paused and hidden; popping removes from the top and shows the one below. After each
 * change setUp sets the toolbar for the top's FragmentState. The stack holds only fragments this
 * instance pushed.
 */
package com.norvezo.wya.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity

import com.norvezo.wya.R
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.core.SettingsActivity
import com.norvezo.wya.utils.ToolbarStyleEnum

import java.util.Stack

class AppFragmentManager(private val activity: AppCompatActivity, private val containerId: Int) {

    private val TAG = "SwitchFragment"
    private var ft: FragmentTransaction? = null
    private val fragmentManager: FragmentManager = activity.supportFragmentManager
    /**
     * The top is the fragment on show; those below stay added but hidden.
     */
    private val stack: Stack<Fragment> = Stack()

    /**
     * The keys argument is unused. The casts tie each state to one activity: the four list states
     * need MainActivity and F_SETTINGS needs SettingsActivity or MainActivity, or a ClassCastException is thrown.
     */
    @SuppressLint("RestrictedApi")
    private fun <T> setUp(currentState: FragmentState, keys: T) {
        when (currentState) {
            FragmentState.F_HOME -> {
                (activity as MainActivity).setActionBarConfig(activity.getString(R.string.title_home), ToolbarStyleEnum.HOME_BUTTON_DRAWER)
            }
            FragmentState.F_HEAD_FRIEND_LIST -> {
                (activity as MainActivity).setActionBarConfig(activity.getString(R.string.title_friends), ToolbarStyleEnum.HOME_BUTTON_DRAWER)
            }
            FragmentState.F_HEAD_EVENT -> {
                (activity as MainActivity).setActionBarConfig(activity.getString(R.string.title_events), ToolbarStyleEnum.HOME_BUTTON_DRAWER)
            }
            FragmentState.F_HEAD_GROUP -> {
                (activity as MainActivity).setActionBarConfig(activity.getString(R.string.title_group), ToolbarStyleEnum.HOME_BUTTON_DRAWER)
            }
            FragmentState.F_SETTINGS -> {
                val actionbarTitle = activity.getString(R.string.title_settings)
                if (activity is MainActivity) activity.setActionBarConfig(actionbarTitle, ToolbarStyleEnum.HOME_BUTTON_BACK)
                else (activity as SettingsActivity).setActionBarConfig(actionbarTitle, ToolbarStyleEnum.HOME_BUTTON_BACK)
            }
            else -> {}
        }
    }

    /**
     * Moves an existing fragment with this tag to the top, else pushes a new one; a tagged
     * fragment that is not in stack is found but not moved.
     */
    fun <T> addFragment(fragmentEnum: FragmentState, keys: T?, isAnimation: Boolean) {
        val fragmentFound = getFragment(fragmentEnum)
        if (fragmentFound != null) {
            moveFragmentToTop(fragmentEnum, keys, isAnimation)
        } else {
            addFragmentInStack(fragmentEnum, keys, isAnimation)
        }
    }

    /**
     * Pushes a new instance even when one with this tag exists, so a tag can then be shared by
     * several fragments.
     */
    fun <T> addFragmentAlwasNew(fragmentEnum: FragmentState, keys: T?, isAnimation: Boolean) {
        addFragmentInStack(fragmentEnum, keys, isAnimation)
    }

    /**
     * keys becomes the arguments only when it is a Bundle. commitAllowingStateLoss lets this run
     * after the activity saved its state, at the risk of losing the change.
     */
    fun <T> addFragmentInStack(fragmentEnum: FragmentState, keys: T?, isAnimation: Boolean) {
        ft = fragmentManager.beginTransaction()
        val fragment = Fragment.instantiate(activity, fragmentEnum.fragment.name)
        if (keys is Bundle) {
            fragment.arguments = keys
        }
        ft!!.add(containerId, fragment, fragmentEnum.fragment.name)
        if (!stack.isEmpty()) {
            // hide does not pause a fragment, so onPause is called directly.
            stack.lastElement().onPause()
            ft!!.hide(stack.lastElement())
        }
        stack.push(fragment)
        ft!!.commitAllowingStateLoss()
        setUp(fragmentEnum, keys)
    }

    fun <T> addFragmentNew(fragmentEnum: FragmentState, keys: T?, isAnimation: Boolean) {
        getFragment(fragmentEnum)
        addFragmentInStack(fragmentEnum, keys, isAnimation)
    }

    /**
     * Searches the FragmentManager by container id, so with hidden fragments there it need not
     * return the stack's top.
     */
    fun getFragment(): Fragment? {
        return fragmentManager.findFragmentById(containerId)
    }

    fun getFragment(state: FragmentState): Fragment? {
        return fragmentManager.findFragmentByTag(state.fragment.name)
    }

    /**
     * Example: stack [A, B, C] with target A gives index 0; C is paused and hidden, and the stack
     * becomes [B, C, A] with A resumed and shown.
     */
    fun <T> moveFragmentToTop(baseFragmentState: FragmentState, keys: T, isAnimation: Boolean) {
        try {
            ft = fragmentManager.beginTransaction()
            val currentFragment = getFragment(baseFragmentState)
            // indexOf gives -1 when the tagged fragment is not in this stack, and a fragment already
            // on top stays. Then nothing moves, but the toolbar is still set.
            val index = stack.indexOf(currentFragment)
            if (index > -1 && currentFragment != stack.lastElement()) {
                stack.removeAt(index)
                stack.lastElement().onPause()
                ft!!.hide(stack.lastElement())
                stack.push(currentFragment)
                if (!stack.isEmpty()) {
                    stack.lastElement().onResume()
                    ft!!.show(stack.lastElement())
                }
                // If commit throws, the fragment goes back to index so stack matches the
                // FragmentManager again.
                try {
                    ft!!.commit()
                } catch (e: Exception) {
                    stack.pop()
                    stack.add(index, currentFragment)
                    throw e
                }
            }
            setUp(baseFragmentState, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Back handling: with two or more fragments the top is popped, otherwise the activity
     * finishes.
     */
    internal fun notifyFragment(isAnimation: Boolean) {
        if (stack.size > 1) {
            popFragment(isAnimation)
        } else {
            activity.finish()
        }
    }

    /**
     * Requires a fragment with this state's tag that extends AppFragment, else the cast throws.
     */
    fun <T> passDataBetweenFragment(state: FragmentState, bundle: T) {
        val receiverFragment = getFragment(state) as AppFragment
    }

    /**
     * Pops all but the bottom fragment; with 4 stacked, 3 are popped. Does nothing with one or
     * none.
     */
    fun popAddedFragment() {
        if (stack.size > 1) {
            popFragment(stack.size - 1)
        }
    }

    /**
     * Removes up to numberOfFragment from the top in one transaction and shows the new top without
     * calling its onResume. At least one must remain, as setUp reads lastElement, which throws on
     * an empty stack.
     */
    fun popFragment(numberOfFragment: Int) {
        val localFt = activity.supportFragmentManager.beginTransaction()
        for (i in 0 until numberOfFragment) {
            if (!stack.isEmpty()) {
                stack.lastElement().onPause()
                localFt.remove(stack.pop())
            }
        }
        if (!stack.isEmpty()) {
            localFt.show(stack.lastElement())
        }

        localFt.commit()
        setUp(FragmentState.getValue(stack.lastElement().javaClass), null)
    }

    /**
     * Like popFragment(Int) plus a passDataBetweenFragment call; numberOfFragment must be below
     * the stack size, as the new top is read right after the loop.
     */
    fun <T> popFragment(numberOfFragment: Int, baseFragmentState: FragmentState, bundle: T) {
        ft = fragmentManager.beginTransaction()
        for (i in 0 until numberOfFragment) {
            if (!stack.isEmpty()) {
                stack.lastElement().onPause()
                ft!!.remove(stack.pop())
            }
        }

        val currentFragment = stack.lastElement()
        passDataBetweenFragment(baseFragmentState, bundle)
        if (!stack.isEmpty()) {
            ft!!.show(currentFragment)
        }

        ft!!.commit()
        setUp(FragmentState.getValue(stack.lastElement().javaClass), null)
    }

    /**
     * Pops exactly one and resumes the one below; needs two or more stacked, as notifyFragment
     * checks.
     */
    fun popFragment(isAnimation: Boolean) {

        ft = fragmentManager.beginTransaction()

        stack.lastElement().onPause()
        ft!!.remove(stack.pop())
        stack.lastElement().onResume()
        ft!!.show(stack.lastElement())


        ft!!.commit()
        setUp(FragmentState.getValue(stack.lastElement().javaClass), null)
    }

    /**
     * Empties the stack, then adds the new fragment as its only entry.
     */
    fun <T> replaceFragment(fragmentEnum: FragmentState, keys: T?, isAnimation: Boolean) {
        ft = fragmentManager.beginTransaction()

        val size = stack.size
        for (i in 0..size) {
            if (!stack.isEmpty()) {
                stack.lastElement().onPause()
                ft!!.remove(stack.pop())
            }
        }
        val fragment = Fragment.instantiate(activity, fragmentEnum.fragment.name)
        if (keys is Bundle) {
            fragment.arguments = keys
        }

        ft!!.add(containerId, fragment, fragmentEnum.fragment.name)
        if (!stack.isEmpty()) {
            stack.lastElement().onPause()
            ft!!.hide(stack.lastElement())
        }
        stack.push(fragment)

        ft!!.commitAllowingStateLoss()
        setUp(fragmentEnum, keys)
    }

    /**
     * Works on the FragmentManager back stack by entry name and leaves stack unchanged.
     */
    fun clearAllFragment() {
        val fm = activity.supportFragmentManager
        val size = fm.backStackEntryCount

        // Visits all entries but the last: with 3 entries it visits 0 and 1, clearing only entry
        // 1's hint if its fragment is found.
        for (i in 0..size - 1 - 1) {
            val entry = fm.getBackStackEntryAt(i)

            val tag = entry.name
            val fragment = activity.supportFragmentManager.findFragmentByTag(tag)
            if (null != fragment) {
                // hide all fragments except the first
                if (i != 0) {
                    fragment.userVisibleHint = false
                }
            }

        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
        activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}
