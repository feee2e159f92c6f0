/*
 * Shared helpers for the Android screens: input checks for e-mail, passwords and login fields,
 * text conversions between date and time patterns, relative-age labels, keyboard, dialog and
 * network helpers, and per-name avatar colours. Nearly everything lives in the companion object
 * and is stateless, apart from two shared SimpleDateFormat instances and a colour array read once
 * from app resources. Date strings are parsed with one pattern and then re-rendered with another.
 * Epoch helpers take seconds and work through a fresh Calendar on each access. Relative labels
 * come from one ladder of minute, hour, day and week thresholds.
 */
package com.norvezo.wya.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import com.amulyakhare.textdrawable.TextDrawable
import com.norvezo.wya.App
import com.norvezo.wya.R
import de.hdodenhof.circleimageview.CircleImageView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Only showSnackbar needs an instance; every other helper is called on the class through its
 * companion.
 */
class Utility {

    /**
     * The snackbar is anchored to the android.R.id.content view found under the given view, so the
     * view passed in should be a root that contains that id.
     */
    fun showSnackbar(text: String, view: View?) {
        val view = view!!.findViewById<View>(android.R.id.content)
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Most formatters below are built without a Locale, so they use the device default locale and
     * time zone; the annotation silences lint about this for the whole companion.
     */
    @SuppressLint("SimpleDateFormat")
    companion object {
        const val INPUT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS"

        /**
         * Each password pattern is used with matches(), which must cover the whole input, so the
         * leading and trailing .* let the wanted character appear anywhere.
         */
        private val PASSWORD_PATTERN_DIGIT = ".*[0-9].*"
        private val PASSWORD_PATTERN_UPPERCASE = ".*[A-Z].*"
        private val PASSWORD_PATTERN_LOWERCASE = ".*[a-z].*"
        private val PASSWORD_PATTERN_SPECIAL_CHARACTERS = ".*[!@#\$%^&*+=?-].*"
        /**
         * Any characters count toward length, so 6 to 20 characters of any kind passes and 21
         * fails.
         */
        private val PASSWORD_PATTERN_LENGTH = ".{6,20}"
        private val patternPasswordDigit = Pattern.compile(PASSWORD_PATTERN_DIGIT)
        private val patternPasswordLowercase = Pattern.compile(PASSWORD_PATTERN_LOWERCASE)
        private val patternPasswordUppercase = Pattern.compile(PASSWORD_PATTERN_UPPERCASE)
        private val patternPasswordSpecialCharacters = Pattern.compile(PASSWORD_PATTERN_SPECIAL_CHARACTERS)
        private val patternPasswordLength = Pattern.compile(PASSWORD_PATTERN_LENGTH)
        private val formateShortActualDate = "EEE, d MMM yyyy"
        private val formateActualDate = "yyyy-MM-dd"
        private val formateActual = "yyyy-MM-dd HH:mm:ss"
        private val formateActualTime = "HH:mm"
        private val DAY_AND_MONTH_AND_YEAR_FULL_FORMAT = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        private val SHORT_DATE_WITHOUT_DIVIDERS_FORMAT = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
        /**
         * Millisecond units are Ints; the largest, WEEK_MILLIS at 604800000, still fits, and
         * comparisons with Long differences widen safely.
         */
        private val SECOND_MILLIS = 1000
        private var MINUTE_MILLIS = 60 * SECOND_MILLIS
        private var HOUR_MILLIS = 60 * MINUTE_MILLIS
        private var DAY_MILLIS = 24 * HOUR_MILLIS
        private var WEEK_MILLIS = 7 * DAY_MILLIS
        /**
         * A new Calendar is built on every read, so getCalendar can change the one it returns
         * without touching later readers.
         */
        private val calendar: Calendar
            get() = Calendar.getInstance(TimeZone.getDefault())

        private val nowMillis: Long
            get() = calendar.timeInMillis

        private val nowSeconds: Long
            get() = nowMillis / 1000

        /**
         * Read once when the companion is first used, so App.instance must already be set by then;
         * this array is the palette for every avatar colour below.
         */
        private val androidColors = App.instance.getResources().getIntArray(R.array.androidcolors)

        private val appStandardDateFormat = "d MMMM yyyy"
        private val appStandardWebDateFormat = "yyyy-MM-dd"
        const val serverDateFormat = "dd-MM-yyyy"
        const val viewEventDateFormat = "MM-dd-yyyy"
        const val eventListDateFormat = "MMM dd yyyy"

        /**
         * Uses Android's built-in e-mail pattern and needs the whole string to match.
         */
        fun isValidEMail(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun isPasswordContainsDigit(strString: String?): Boolean {
            return patternPasswordDigit.matcher(strString).matches()
        }

        fun isPasswordContainsLowercase(strString: String?): Boolean {
            return patternPasswordLowercase.matcher(strString).matches()
        }

        fun isPasswordContainsUppercase(strString: String?): Boolean {
            return patternPasswordUppercase.matcher(strString).matches()
        }

        fun isValidPasswordLength(strString: String?): Boolean {
            return patternPasswordLength.matcher(strString).matches()
        }

        fun isPasswordContainsSpecialChar(strString: String?): Boolean {
            return patternPasswordSpecialCharacters.matcher(strString).matches()
        }

        /**
         * True for any non-empty string, including one of only spaces.
         */
        fun isValidLength(strString: String?): Boolean {
            return strString!!.length > 0
        }

        /**
         * Parses with a Locale built from the stored "country_code" preference, or the device
         * country when none is stored, then formats in the device locale and upper-cases the
         * result; on a ParseException the input is returned upper-cased instead.
         */
        fun formatInputDateToOutputDate(strDate: String?, strInputDateFormat: String, strOutputDateFormat: String): String {
            val locale = Locale(SharedPreferenceUtil.getString("country_code", Locale.getDefault().country))
            val inputDateFmt = SimpleDateFormat(strInputDateFormat, locale)
            var date: Date? = null
            try {
                date = inputDateFmt.parse(strDate)
                val outputDateFmt = SimpleDateFormat(strOutputDateFormat, Locale.getDefault())
                return outputDateFmt.format(date).toUpperCase()
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return strDate!!.toUpperCase()
        }

        fun displayDialog(context: Context, title: String, message: String) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setTitle(title)
            // The empty listener is enough, because clicking an AlertDialog button dismisses the
            // dialog by itself.
            builder.setPositiveButton(context.getString(R.string.ok)) { dialog, which -> }
            builder.create().show()
        }

        /**
         * The window token comes from the focused view, so if nothing has focus the keyboard is
         * left as it is.
         */
        fun hideKeyboard(activity: FragmentActivity?) {
            if (activity != null) {
                val imm = activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (activity.currentFocus != null) {
                    imm.hideSoftInputFromWindow(activity.currentFocus.windowToken, 0)
                }
            }
        }

        @Throws(ParseException::class)
        fun convertWebDateFormat(inputDate: String): Date {
            val format = SimpleDateFormat(appStandardDateFormat)
            var newDate: Date? = null
            newDate = format.parse(inputDate)
            return newDate
        }

        /**
         * Turns "d MMMM yyyy" text into the numeric "yyyy-MM-dd" form.
         */
        fun convertDateWebAppStandardFormat(inputDate: String): String {
            val dateFormat = SimpleDateFormat(appStandardDateFormat)
            var date: Date? = null
            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }
            val result = SimpleDateFormat(appStandardWebDateFormat).format(date)
            return result
        }

        /**
         * The reverse of convertDateWebAppStandardFormat: "yyyy-MM-dd" in, "d MMMM yyyy" out.
         */
        fun convertDateShortString(inputDate: String): String {
            val dateFormat = SimpleDateFormat(appStandardWebDateFormat)
            var date: Date? = null
            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }

            val sdf1 = SimpleDateFormat(appStandardDateFormat)
            val newDate = sdf1.format(date)
            return newDate
        }

        /**
         * Same input as convertDateShortString, but the output adds the full weekday name before
         * the date.
         */
        fun convertDateString(inputDate: String): String {

            var dateFormat = SimpleDateFormat(appStandardWebDateFormat)
            var date: Date? = null


            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }

            val sdf1 = SimpleDateFormat("EEEE, d MMMM yyyy")
            val newDate = sdf1.format(date)
            return newDate

        }

        fun convertDateStringAdapterTable(inputDate: String): String {

            var dateFormat = SimpleDateFormat(appStandardWebDateFormat)
            var date: Date? = null


            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }

            val sdf1 = SimpleDateFormat("d MMMM yyyy")
            val newDate = sdf1.format(date)
            return newDate

        }

        /**
         * Input and output use the same pattern, so this re-renders the parsed date in its
         * standard form.
         */
        fun convertDateStringSchedule(inputDate: String): String {

            var dateFormat = SimpleDateFormat("EEE, d MMMM yyyy")
            var date: Date? = null


            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }

            val sdf1 = SimpleDateFormat("EEE, d MMMM yyyy")
            val newDate = sdf1.format(date)
            return newDate

        }


        /**
         * Drops the seconds: "14:05:30" becomes "14:05".
         */
        fun convertTimeString(inputDate: String): String {

            var dateFormat = SimpleDateFormat("HH:mm:ss")
            var date: Date? = null

            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }
            val sdf1 = SimpleDateFormat("HH:mm")
            val newDate = sdf1.format(date)

            return newDate
        }


        /**
         * Gives a 12-hour clock with a marker: "14:05:30" becomes "02:05 PM" in an English locale.
         */
        fun convertTimeString1(inputDate: String): String {

            var dateFormat = SimpleDateFormat("HH:mm:ss")
            var date: Date? = null

            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }
            val sdf1 = SimpleDateFormat("hh:mm a")
            val newDate = sdf1.format(date)
            return newDate
        }


        /**
         * Expects "dd-MM-yyyy"; parse errors go to the caller unchanged.
         */
        fun convertStrDate(inputDate: String): Date {

            var dateFormat = SimpleDateFormat(serverDateFormat)
            val date = dateFormat.parse(inputDate)
            return date
        }

        /**
         * Only checks that both fields are non-empty; format rules are handled by the other
         * validators.
         */
        fun loginValidation(email: String, password: String): Boolean {
            return email.length > 0 && password.length > 0
        }

        fun isNetworkAvailable(context: Context): Boolean {
            val systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = systemService.activeNetworkInfo
            // Only the current default network is checked; a null result means no active network
            // at all.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

        /**
         * Takes "yyyy-MM-dd HH:mm:ss" text and keeps only hours and minutes.
         */
        fun getTimeStr(inputDate: String): String {

            var dateFormat = SimpleDateFormat(formateActual)
            var date: Date? = null
            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }

            val sdf1 = SimpleDateFormat(formateActualTime)
            val newDate = sdf1.format(date)
            return newDate
        }

        /**
         * The output is day then month, so "2021-03-05 10:00:00" becomes "05/03".
         */
        fun getMonthYear(inputDate: String): String {

            var dateFormat = SimpleDateFormat(formateActual)
            var date: Date? = null
            try {
                date = dateFormat.parse(inputDate)
            } catch (e: Exception) {
            }

            val sdf1 = SimpleDateFormat("dd/MM")
            val newDate = sdf1.format(date)
            return newDate
        }

        /**
         * The same name always gives the same colour, because the palette index is the absolute
         * hash modulo the palette size; the circle shows the upper-cased first character.
         */
        fun getDrawableWithText(name: String): TextDrawable? {
            val capitalLetter: String = ""
            val color = androidColors[Math.abs(name.hashCode()) % androidColors.size]
            return TextDrawable.builder().buildRound(if (name.length > 0) name[0].toString().toUpperCase() else capitalLetter, color)
        }

        /**
         * The background resource is set first, then its drawable is tinted; this is the only
         * variant that checks the drawable type before tinting.
         */
        fun setRandomBackgroundToImageContact80dp(ivUser: ImageView, name: String) {
            val color = androidColors[Math.abs(name.hashCode()) % androidColors.size]
            ivUser.setBackgroundResource(R.drawable.tags_rounded_corners_80dp)
            if (ivUser.background is GradientDrawable) {
                var mDrawable = (ivUser.background as GradientDrawable)
                mDrawable.setColor(color)
            }
        }

        /**
         * Casts the background directly, so the 60dp resource must inflate to a GradientDrawable
         * shape.
         */
        fun setRandomBackgroundToImageContact60dp(ivUser: CircleImageView, name: String) {
            val color = androidColors[Math.abs(name.hashCode()) % androidColors.size]
            ivUser.setBackgroundResource(R.drawable.tags_rounded_corners60dp)
            var mDrawable = ivUser.background as GradientDrawable
            mDrawable.setColor(color)
        }

        fun setRandomBackgroundToImageContact56dp(ivUser: ImageView, name: String) {
            val color = androidColors[Math.abs(name.hashCode()) % androidColors.size]
            ivUser.setBackgroundResource(R.drawable.tags_rounded_corners56dp)
            var mDrawable = ivUser.background as GradientDrawable
            mDrawable.setColor(color)
        }

        /**
         * Overload of the ImageView version for CircleImageView, using the same 56dp shape and
         * colour rule.
         */
        fun setRandomBackgroundToImageContact56dp(ivUser: CircleImageView, name: String) {
            val color = androidColors[Math.abs(name.hashCode()) % androidColors.size]
            ivUser.setBackgroundResource(R.drawable.tags_rounded_corners56dp)
            var mDrawable = ivUser.background as GradientDrawable
            mDrawable.setColor(color)
        }

        /**
         * Any difference below one minute, negative ones included, gives "now". Example: 55
         * minutes passes the 50-minute step and falls under 90, so it gives "1 h", while 20 days
         * gives 20 / 7 = "2 w".
         */
        fun getTimeFromTimeStampDifference(diff: Long): String? {


            if (diff < MINUTE_MILLIS) {
                return "now"
            } else if (diff < 2 * MINUTE_MILLIS) {
                return "1 m"
            } else if (diff < 50 * MINUTE_MILLIS) {
                return "${diff / MINUTE_MILLIS} m"
            } else if (diff < 90 * MINUTE_MILLIS) {
                return "1 h"
            } else if (diff < 24 * HOUR_MILLIS) {
                return "${diff / HOUR_MILLIS} h"
            } else if (diff < 48 * HOUR_MILLIS) {
                return "1 d"
            } else if (diff < 7 * DAY_MILLIS) {
                return "${diff / DAY_MILLIS} d"
            } else if (diff < 2 * WEEK_MILLIS) {
                return "1 w"
            } else {
                return "${diff / WEEK_MILLIS} w"
            }
        }

        /**
         * Timestamps below 10^12 are taken as seconds and scaled to milliseconds, so 1600000000
         * and 1600000000000 give the same label.
         */
        fun getTimeAgo(mTime1: Long): String? {
            var mTime = mTime1
            if (mTime < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                mTime *= 1000
            }

            val now = System.currentTimeMillis()
            // Future or non-positive times give an empty label instead of a negative age.
            if (mTime > now || mTime <= 0) {
                return ""
            }

            val diff = now - mTime


            // Same thresholds as getTimeFromTimeStampDifference, so the two labels stay in step;
            // for example 3 h 10 min gives "3 h" and 10 days gives "1 w".
            return if (diff < MINUTE_MILLIS) {
                "now"
            } else if (diff < 2 * MINUTE_MILLIS) {
                "1 m"
            } else if (diff < 50 * MINUTE_MILLIS) {
                "${diff / MINUTE_MILLIS} m"
            } else if (diff < 90 * MINUTE_MILLIS) {
                "1 h"
            } else if (diff < 24 * HOUR_MILLIS) {
                "${diff / HOUR_MILLIS} h"
            } else if (diff < 48 * HOUR_MILLIS) {
                "1 d"
            } else if (diff < 7 * DAY_MILLIS) {
                "${diff / DAY_MILLIS} d"
            } else if (diff < 2 * WEEK_MILLIS) {
                "1 w"
            } else {
                "${diff / WEEK_MILLIS} w"
            }
        }

        /**
         * The text is read in the device time zone and written back in UTC with the same pattern,
         * so "…T10:00:00.000" read at UTC+2 gives "…T08:00:00.000"; a null input gives null.
         */
        fun convertLocalToUTCTime(expireTime: String?): String? {

            return expireTime?.let {

                var date: Date? = null
                val datePattern = SimpleDateFormat(INPUT_DATE_FORMAT, Locale.ENGLISH)
                try {
                    date = datePattern.parse(expireTime)
                } catch (e1: ParseException) {
                    e1.printStackTrace()
                }
                //Convert Device time zone time to UTC time
                var sdf = SimpleDateFormat(INPUT_DATE_FORMAT, Locale.ENGLISH)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // This return leaves convertLocalToUTCTime itself, not just the let block.
                return sdf.format(date)

            } as String?
        }

        /**
         * Unlike hideKeyboard, this needs no focused view; the token of any view in the window
         * works.
         */
        fun hideKeyboardFrom(context: Context, view: View) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }


        /**
         * Reads "HH:mm" as UTC, moves it onto today's UTC date, then prints it in the device zone,
         * so "14:30" at UTC+2 becomes "16:30"; on any failure the input is returned unchanged.
         */
        fun convertTimetoCurrentTimezone(source: String): String {
            var source = source
            try {
                var format = SimpleDateFormat("HH:mm")
                format.setTimeZone(TimeZone.getTimeZone("UTC"))
                var value = format.parse(source)
                // Integer division then multiplication cuts the current time down to UTC midnight,
                // so the zone offset used is today's, including daylight saving.
                value = Date(value.time + System.currentTimeMillis() / DAY_MILLIS * DAY_MILLIS)

                var dateFormatter = SimpleDateFormat("HH:mm")
                dateFormatter.setTimeZone(TimeZone.getDefault())
                val local = value.time
                source = dateFormatter.format(value)

            } catch (e: Exception) {
            }
            return source
        }




        /**
         * The "ddMMyyyy" text is read as a number, so a leading zero in the day is lost and the
         * result has seven or eight digits.
         */
        fun toShortDateLong(seconds: Long): Long {
            return SHORT_DATE_WITHOUT_DIVIDERS_FORMAT.format(getCalendar(seconds).time).toLong()
        }

        fun toTodayYesterdayFullMonthDate(seconds: Long): String {
            return toTodayYesterdayDateByFormat(seconds, DAY_AND_MONTH_AND_YEAR_FULL_FORMAT)
        }

        /**
         * Takes epoch seconds, not milliseconds.
         */
        fun getCalendar(seconds: Long): Calendar {
            val cal = calendar
            cal.setTimeInMillis(seconds * 1000L)
            return cal
        }

        /**
         * Gives the start of that day in the device time zone, in epoch seconds, so two times on
         * the same local day give equal values.
         */
        private fun roundToDays(seconds: Long): Long {
            val date = getCalendar(seconds)
            date.set(Calendar.MILLISECOND, 0)
            date.set(Calendar.SECOND, 0)
            date.set(Calendar.MINUTE, 0)
            date.set(Calendar.HOUR_OF_DAY, 0)
            return date.getTimeInMillis() / 1000
        }

        /**
         * Compares day starts rather than raw times, so any moment today gives the "today" string
         * whatever its hour; older days use the given formatter.
         */
        private fun toTodayYesterdayDateByFormat(seconds: Long, sdf: SimpleDateFormat): String {
            val todaySec = roundToDays(nowSeconds)
            val whenSec = roundToDays(seconds)
            if (whenSec == todaySec) {
                return App.instance.getString(R.string.today)
            } else if (whenSec == todaySec - DAY_MILLIS / SECOND_MILLIS) {
                // day starts are in seconds, so a day is DAY_MILLIS / SECOND_MILLIS apart
                return App.instance.getString(R.string.yesterday)
            } else {
                return sdf.format(Date(seconds * 1000L))
            }
        }
    }
}
