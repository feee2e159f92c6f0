/*
 * Shows a long string cut to a set number of characters followed by a tappable "see more" label,
 * and shows the full string followed by a "see less" label after a tap. setContent builds both
 * versions once as SpannableStrings. In each version, only the trailing label gets one shared
 * ClickableSpan plus italic and 0.9x size spans. toggle and expandText then swap which prebuilt
 * version is shown and flip isExpanded. The label texts and the length limit are read only inside
 * setContent, so set them before calling it; the label color is read each time the label is drawn.
 */
package com.norvezo.wya.utils.widget.utils

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import com.norvezo.wya.R

/**
 *
 * 处理只展示部分文字的TextView
 *   动态显示：查看更多 和 隐藏更多
 */
class ExpandableTextView : AppCompatTextView {

    //展开TextView
    var isExpanded: Boolean? = false
        private set
    private var seeMore = "View more"
    private var seeLess = "View less"

    //原始txt
    private var orignalContent: String? = null
    /**
     * Text at least this long is cut, so a text of exactly 250 characters is still collapsed and
     * shows all 250 characters plus "... View more".
     */
    private var textMaxLength: Int? = 250

    //折叠后的Txt
    private var collapsedTextSpannable: SpannableString? = null
    //折叠后的Txt，带菜单
    private var collapsedTextWithSeeMoreButton: String? = null
    //未折叠的Txt
    private var expandedTextSpannable: SpannableString? = null
    //未折叠的Txt，带菜单
    private var expandedTextWithSeeMoreButton: String? = null

    /**
     * Holds a color resource id, not a color value, because updateDrawState resolves it through
     * resources.getColor.
     */
    private var seeMoreTextColor = R.color.btnColor

    /**
     * One instance is attached to both the collapsed and the expanded label, so a tap on either
     * label calls toggle.
     */
    internal var clickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            toggle()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            // Runs on each redraw, so a color set later with setSeeMoreTextColor shows without
            // rebuilding the text.
            ds.color = resources.getColor(seeMoreTextColor)
        }
    }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * Before setContent both spannables are null, so toggling at that point clears the text.
     */
    fun toggle() {
        if (isExpanded!!) {
            isExpanded = false
            text = collapsedTextSpannable
        } else {
            isExpanded = true
            text = expandedTextSpannable
        }
    }

    /**
     * expand must be non-null because of the !! unwrap.
     */
    fun expandText(expand: Boolean?) {
        text = if (expand!!) {
            isExpanded = true
            expandedTextSpannable
        } else {
            isExpanded = false
            collapsedTextSpannable
        }
    }

    fun setContent(text: String) {
        orignalContent = text
        // LinkMovementMethod is what routes taps on the ClickableSpan to its onClick.
        movementMethod = LinkMovementMethod.getInstance()
        val textView: CharSequence?

        if (orignalContent!!.length >= textMaxLength!!) {
            collapsedTextWithSeeMoreButton = orignalContent!!.substring(0, textMaxLength!!) + "... " + seeMore
            expandedTextWithSeeMoreButton = "$orignalContent $seeLess"
            collapsedTextSpannable = SpannableString(collapsedTextWithSeeMoreButton)
            expandedTextSpannable = SpannableString(expandedTextWithSeeMoreButton)
            // The label starts after the kept characters and the four characters of "... ". With a
            // limit of 250, the spans cover index 254 to the end.
            collapsedTextSpannable!!.setSpan(clickableSpan, textMaxLength!! + 4, collapsedTextWithSeeMoreButton!!.length, 0)
            collapsedTextSpannable!!.setSpan(StyleSpan(Typeface.ITALIC), textMaxLength!! + 4, collapsedTextWithSeeMoreButton!!.length, 0)
            collapsedTextSpannable!!.setSpan(RelativeSizeSpan(0.9f), textMaxLength!! + 4, collapsedTextWithSeeMoreButton!!.length, 0)
            // Offset by one to skip the space between the original text and seeLess.
            expandedTextSpannable!!.setSpan(clickableSpan, orignalContent!!.length + 1, expandedTextWithSeeMoreButton!!.length, 0)
            expandedTextSpannable!!.setSpan(StyleSpan(Typeface.ITALIC), orignalContent!!.length + 1, expandedTextWithSeeMoreButton!!.length, 0)
            expandedTextSpannable!!.setSpan(RelativeSizeSpan(0.9f), orignalContent!!.length + 1, expandedTextWithSeeMoreButton!!.length, 0)

            // isExpanded is not reset here, so new content appears in whichever state the view was
            // last in.
            textView = if (isExpanded!!) expandedTextSpannable else collapsedTextSpannable
        } else {
            // Short text gets no label and no spans, and both versions hold the same text, so
            // toggle only flips isExpanded with no visible change.
            collapsedTextSpannable = SpannableString(orignalContent)
            expandedTextSpannable = SpannableString(orignalContent)
            textView = orignalContent
        }
        setText(textView)
    }

    fun setSeeMoreText(seeMoreText: String, seeLessText: String) {
        seeMore = seeMoreText
        seeLess = seeLessText
    }

    /**
     * Sets color for "See More" to be displayed at the end of text
     *
     * @param color Color to be applied to "See More"
     */
    fun setSeeMoreTextColor(color: Int?) {
        // Expects a color resource id; a null argument throws on the unwrap.
        seeMoreTextColor = color!!
    }

    /**
     * Sets the length of the string to be displayed by the expandable text view.
     *
     * @param textMaxLength Length of string initially displayed in the expandable text view
     */
    fun setTextMaxLength(textMaxLength: Int?) {
        // Takes effect only on the next setContent, which unwraps this value with !!.
        this.textMaxLength = textMaxLength
    }
}
