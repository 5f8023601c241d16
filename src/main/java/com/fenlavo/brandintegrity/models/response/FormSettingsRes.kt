/*
 * Holds an organisation's form configuration and turns its subtitleFormat into a styled subtitle.
 * getFormPostSpannable asks getMatches for the brace placeholders, then joins grey italic literal
 * text from buildTextSpannable with name spans from buildKeywordSpannable. buildKeywordSpannable
 * builds the joined recipient names itself and hands the author to buildUserSpannable. Name spans
 * use the primary colour and, when clickable, open a ProfileFragment through the hosting
 * BIActivity. getCategoryGroups separately filters the groups by where they are shown.
 */
package com.fenlavo.brandintegrity.models.response

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment
import com.fenlavo.brandintegrity.models.CategoryGroup
import com.fenlavo.brandintegrity.models.FormField
import com.fenlavo.brandintegrity.models.SimpleUserModel
import kotlin.ranges.IntRange
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Represents the organisation config required to build a form
 */
class FormSettingsRes(
    // The form ID
    var id: String,
    // The form type
    var type: Int? = null,
    // The form name
    var name: String,
    // The forms description
    var formDescription: String,
    // The format string
    var subtitleFormat: String,
    // Categories that belong to different groups
    var categoryGroups: List<CategoryGroup>,
    // Specifies the media category types the system accepts
    var allowedMediaTypes: Int,
    // Specifies UI elements that are used in the forms
    var author: FormField,
    var date: FormField,
    var description: FormField,
    var title: FormField,
    var feedbackToAuthor: FormField,
    var feedbackToRecipient: FormField,
    var categories: FormField,
    var recipient: FormField,
    var titleImages: TitleImages
) {
    /**
     * Gets a list of category groups that can be used for form type
     *
     * @param type                      The form type being created
     * @return List<CategoryGroup> the category groups that can be used for the form
     */
    fun getCategoryGroups(type: CategoryGroup.CategoryGroupType): List<CategoryGroup> {
        // Builds a fresh list on each call, so callers may change it without touching
        // categoryGroups; it is empty when no group matches.
        val retCategoryGroups = ArrayList<CategoryGroup>()

        for (group in categoryGroups) {
            // shownOn is mapped through CategoryGroupType.get and compared by equality, and
            // matching groups keep their original order.
            if (CategoryGroup.CategoryGroupType
                    .get(group.shownOn) == type
            ) {
                retCategoryGroups.add(group)
            }
        }
        return retCategoryGroups
    }

    /**
     * Always returns the builder, which is empty when subtitleFormat has no placeholder. Only the
     * first two placeholders are replaced; text after the second, including any later placeholder,
     * is appended as grey italic literal text.
     */
    fun getFormPostSpannable(
        context: Context,
        clickable: Boolean,
        recipients: List<SimpleUserModel>,
        author: SimpleUserModel?
    ): Spannable? {
        val name = SpannableStringBuilder()

        // Placeholders are braces around word characters or dots, such as {author} or
        // {recipient.name}; find yields them left to right, so matches[0] precedes matches[1].
        val matches = getMatches(subtitleFormat, "\\{[\\w\\.]+\\}")
        matches.sortedBy { it.start }

        if (matches.isNotEmpty()) {
            // Example: for "{author} thanked {recipient}" the first match spans 0 to 8, so no
            // leading text is emitted; with "Hi {author}" the text "Hi " comes first.
            if (matches[0].start == 0) {
                name.append(buildKeywordSpannable(matches[0], context, clickable, recipients, author))
            } else {
                // IntRange is inclusive, hence start - 1, which stops before the opening brace.
                name.append(buildTextSpannable(subtitleFormat.substring(IntRange(0, matches[0].start - 1)), context))
                name.append(buildKeywordSpannable(matches[0], context, clickable, recipients, author))
            }

            if (matches.size > 1) {
                // Text between the two placeholders is added only when they are not adjacent; in
                // the example it is indices 8 to 16, " thanked ".
                if (matches[0].end != matches[1].start) {
                    name.append(
                        buildTextSpannable(
                            subtitleFormat
                                .substring(
                                    IntRange(
                                        matches[0].end,
                                        matches[1].start - 1
                                    )
                                ),
                            context
                        )
                    )
                }

                name.append(buildKeywordSpannable(matches[1], context, clickable, recipients, author))

                // end is exclusive, so an end equal to the length means the second placeholder
                // closes the string, as at 28 in the example, and no trailing text follows.
                if (matches[1].end != subtitleFormat.length) {
                    name.append(
                        buildTextSpannable(
                            subtitleFormat.substring(
                                IntRange(
                                    matches[1].end,
                                    subtitleFormat.length - 1
                                )
                            ),
                            context
                        )
                    )
                }
            } else if (matches[0].end != subtitleFormat.length) {
                // With a single placeholder, everything after it is trailing literal text.
                name.append(buildTextSpannable(subtitleFormat.substring(matches[0].end), context))
            }
        }

        return name
    }

    /**
     * Styles the whole literal segment grey and italic so it stands apart from the
     * primary-coloured names.
     */
    private fun buildTextSpannable(string: String, context: Context): Spannable {
        val ssb: SpannableString = SpannableString(string)

        ssb.setSpan(
            ForegroundColorSpan(
                context.resources
                    .getColor(R.color.text_color_med_gray)
            ), 0, ssb.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.setSpan(StyleSpan(Typeface.ITALIC), 0, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ssb
    }

    /**
     * Gives a joined recipient list for recipient matches and the author's name for author
     * matches; the null result is not reached with ranges from getMatches, which assigns only
     * those two types.
     */
    private fun buildKeywordSpannable(
        match: TextRange,
        context: Context,
        clickable: Boolean,
        recipients: List<SimpleUserModel>,
        author: SimpleUserModel?
    ): Spannable? {
        if (match.type == TextSubType.recipient) {
            val spannableList = ArrayList<Spannable>()

            val size = recipients.size
            for (i in 0 until size) {
                val recipient = recipients[i]

                val spannable =
                    Spannable.Factory.getInstance().newSpannable(recipient.displayName)
                spannable.setSpan(object : ClickableSpan() {
                    // Clicks do nothing unless clickable is true; when they act, context must be a
                    // BIActivity or the cast throws.
                    override fun onClick(v: View) {
                        if (clickable) {
                            val fragment = ProfileFragment()
                            fragment.userId = recipient.id
                            fragment.mode = ProfileFragment.ProfileMode.UserProfile

                            (context as BIActivity)
                                .requestFragmentChange(
                                    fragment,
                                    false
                                )
                        }
                    }

                    // Leaving this empty drops ClickableSpan's default underline and link colour;
                    // the colour comes from the ForegroundColorSpan below.
                    override fun updateDrawState(ds: TextPaint) {
                        // No underline or default link colour
                    }
                }, 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                spannable.setSpan(
                    ForegroundColorSpan(
                        context.resources.getColor(
                            R.color.colorPrimary
                        )
                    ), 0, spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableList.add(spannable)

                // One name gets no separator, two give "A and B", and three give "A, B and C":
                // index size - 2 gets " and ", earlier indices get ", ", and the last name gets
                // none.
                if (i == 0 && size == 2 || i == size - 2 && size >= 2) {
                    val recipientSpacer =
                        Spannable.Factory.getInstance().newSpannable(" and ")
                    recipientSpacer.setSpan(
                        ForegroundColorSpan(
                            context.resources.getColor(R.color.text_color_med_gray)
                        ), 0, recipientSpacer.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableList.add(recipientSpacer)
                } else if (size > 2 && i < size - 2) {
                    val recipientSpacer =
                        Spannable.Factory.getInstance().newSpannable(", ")
                    recipientSpacer.setSpan(
                        ForegroundColorSpan(
                            context.resources.getColor(R.color.text_color_med_gray)
                        ), 0, recipientSpacer.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableList.add(recipientSpacer)
                }
            }

            // Pieces are collected first and then appended in order, so each name and separator
            // keeps its own spans; an empty recipient list yields an empty builder.
            val ssb = SpannableStringBuilder()
            for (spannable in spannableList) {
                ssb.append(spannable)
            }

            return ssb
        } else if (match.type == TextSubType.author) {
            return buildUserSpannable(context, clickable, author)
        }

        return null
    }

    /**
     * A null input gives an empty list. Any token without "recipient" in it is typed author, so
     * {author.name} and, for example, {date} both show the author; recipient is tested first, so a
     * token naming both counts as recipient.
     */
    private fun getMatches(s: String?, regex: String): MutableList<TextRange> {
        if (s == null) {
            return ArrayList()
        }
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(s)
        val ranges = mutableListOf<TextRange>()

        while (matcher.find()) {
            val subType = if (matcher.group().contains("recipient")) {
                TextSubType.recipient
            } else if (matcher.group().contains("author")) {
                TextSubType.author
            } else {
                TextSubType.author
            }

            // start is inclusive and end exclusive, as Matcher reports them, and group keeps the
            // braces.
            ranges.add(
                TextRange(
                    matcher.start(),
                    matcher.end(),
                    matcher.group(),
                    subType
                )
            )
        }

        return ranges
    }

    /**
     * A null user yields an empty spannable, so the subtitle leaves the name out instead of
     * failing.
     */
    private fun buildUserSpannable(context: Context, clickable: Boolean, user: SimpleUserModel?): Spannable {
        user?.let {
            val spannable = Spannable.Factory.getInstance().newSpannable(it.displayName)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(v: View) {
                    if (clickable) {
                        val fragment = ProfileFragment()
                        // it is the non-null user captured by the let block.
                        fragment.userId = it.id
                        fragment.mode = ProfileFragment.ProfileMode.UserProfile

                        (context as BIActivity)
                            .requestFragmentChange(
                                fragment,
                                false
                            )
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    // No underline or default link colour
                }
            }, 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            spannable.setSpan(
                ForegroundColorSpan(
                    context.resources.getColor(
                        R.color.colorPrimary
                    )
                ), 0, spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            return spannable
        }

        return Spannable.Factory.getInstance().newSpannable("")
    }

    /**
     * Used to mark the indexes in a string that match
     * {subType.<something>}, subType will be either recipient or author
     */
    inner class TextRange(
        var start: Int,
        var end: Int,
        var group: String,
        var type: TextSubType
    )

    /**
     * Determines the display name being looked for
     */
    enum class TextSubType {
        author, recipient
    }

}
