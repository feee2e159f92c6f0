package com.norvezo.wya.start

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

/** The start's eyes: a screen as text, and its views found by id name or by "text". */
object Screen {
    fun idName(v: View): String? = idName(v.resources, v.id)

    /** The name of a resource id; ids a program made up (no package byte) have none. */
    fun idName(res: Resources, id: Int): String? =
        if (id == View.NO_ID || id ushr 24 == 0) null else try { res.getResourceEntryName(id) } catch (e: Resources.NotFoundException) { null }

    fun all(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(all(root.getChildAt(i)))
    }

    fun isList(v: View) = v is RecyclerView || v is AbsListView

    /** A view by id name, or by its text or hint when the name is in quotes; ones on the screen and clickable first. */
    fun find(roots: List<View>, name: String): View? {
        val text = if (name.length > 1 && name.startsWith("\"")) name.trim('"') else null
        val found = roots.flatMap { all(it).toList() }.filter { v ->
            if (text == null) idName(v) == name
            else v is TextView && (v.text.toString().trim().equals(text, true) || v.text.isEmpty() && "${v.hint}".equals(text, true))
        }
        return found.firstOrNull { onScreen(it) && target(it).isClickable } ?: found.firstOrNull { onScreen(it) } ?: found.firstOrNull { it.isShown } ?: found.firstOrNull()
    }

    /** What a finger on this view presses: it, the nearest clickable view around it, or its row in a list. */
    fun target(v: View): View {
        var c = v
        while (!c.isClickable && c.parent is View && c.parent !is AdapterView<*>) c = c.parent as View
        return if (c.isClickable || c.parent is AdapterView<*>) c else v
    }

    fun describe(activity: Activity, dialog: Dialog?, popups: List<View>): String {
        val out = StringBuilder(activity.javaClass.simpleName)
        if (activity is FragmentActivity) fragments(activity.supportFragmentManager).forEach { out.append(" > ").append(it) }
        out.append('\n')
        // The toolbar (the app's own, or the action bar's): its first shown text is the title a person reads.
        val toolbar = all(activity.window.decorView).filterIsInstance<Toolbar>().firstOrNull { onScreen(it) }
        all(toolbar ?: activity.window.decorView).firstOrNull { toolbar != null && it is TextView && it.text.isNotBlank() && onScreen(it) }
            ?.let { out.append("  title: ").append((it as TextView).text).append('\n') }
        walk(activity.window.decorView, out, "  ")
        toolbar?.menu?.let { menu ->
            val items = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.joinToString(", ") { "${it.title}" }
            if (items.isNotEmpty()) out.append("  menu: ").append(items).append('\n')
        }
        if (dialog != null) {
            out.append("  dialog:\n")
            walk(dialog.window!!.decorView, out, "    ")
        }
        for (popup in popups) {
            out.append("  popup:\n")
            walk(popup, out, "    ")
        }
        return out.toString()
    }

    private fun fragments(fm: FragmentManager): List<String> = fm.fragments.filter { it != null && it.isVisible && it.userVisibleHint }.map { f ->
        val inner = fragments(f.childFragmentManager)
        f.javaClass.simpleName + if (inner.isEmpty()) "" else inner.joinToString(", ", "(", ")")
    }

    /** Shown and not clipped away (views below the fold of a scroll view count: a person scrolls to them). */
    fun onScreen(v: View): Boolean = v.isShown && v.width > 0 && v.height > 0 &&
        (v.getGlobalVisibleRect(Rect()) || generateSequence(v.parent as? View) { it.parent as? View }
            .any { (it is ScrollView || it is NestedScrollView) && it.getGlobalVisibleRect(Rect()) })

    private fun walk(v: View, out: StringBuilder, indent: String) {
        if (!onScreen(v)) return
        val id = idName(v)?.let { " #$it" } ?: ""
        when {
            v.javaClass.name.endsWith("\$SnackbarLayout") -> out.append(indent).append("snackbar: ").append(texts(v)).append('\n')
            isList(v) -> {
                out.append(indent).append("list").append(id).append(":\n")
                val g = v as ViewGroup
                for (i in 0 until g.childCount) {
                    val row = g.getChildAt(i)
                    if (!onScreen(row)) continue
                    val n = if (v is RecyclerView) v.getChildAdapterPosition(row) else (v as AbsListView).firstVisiblePosition + i
                    out.append(indent).append("  row ").append(n).append(": ").append(texts(row)).append('\n')
                }
            }
            v is EditText -> out.append(indent).append(text(v)).append(generateSequence<View>(v) { it.parent as? View }
                .mapNotNull { idName(it) }.firstOrNull()?.let { " #$it" } ?: "").append('\n')
            v is TextView -> if (v.text.isNotBlank()) out.append(indent).append(text(v)).append(id).append('\n')
            v is ImageView -> if (v.isClickable && id.isNotEmpty()) out.append(indent).append("(image").append(id).append(")\n")
            v is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i), out, indent)
        }
    }

    private fun text(v: TextView): String {
        val shown = v.transformationMethod?.getTransformation(v.text, v) ?: v.text // passwords as dots
        val s = if (v is EditText && v.text.isEmpty()) "[${v.hint ?: ""}]" else "\"" + shown.toString().replace("\n", " / ") + "\""
        return if (v is CompoundButton) s + if (v.isChecked) " (on)" else " (off)" else s
    }

    /** The shown texts under a view, and the named things to tap in it that have none, on one line. */
    fun texts(v: View): String = all(v).filter { it.isShown && if (it is TextView) it.text.isNotBlank() || it is EditText else it !== v && it.isClickable && idName(it) != null }
        .joinToString(" | ") { if (it is TextView) text(it) else "(#${idName(it)})" }
}
