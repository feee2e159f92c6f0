package com.norvezo.wya

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** What a screen shows, read as a person would: visible texts and list rows. */
object Screens {
    /** The texts of every shown TextView under this view (dialogs and snackbars of an activity included through its decor). */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return listOf(view.text.toString())
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Lays the list out on a phone-sized screen and returns its row views, first to last. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    /** Whether the last start among those Robolectric lists for a result (plain starts included) is this screen. */
    fun startedForResult(caller: Activity, screen: Class<out Activity>): Boolean =
            shadowOf(caller).peekNextStartedActivityForResult()?.intent?.component?.className == screen.name
}
