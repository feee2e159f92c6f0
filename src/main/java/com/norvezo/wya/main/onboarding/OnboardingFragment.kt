/*
 * Runs the onboarding screen. It gets contacts permission, loads every phone row from the device
 * contacts, and sends the non-empty numbers with a country code to the presenter. The presenter
 * answers through showUpdatedData, which moves contacts whose digits appear in a registered user's
 * number from listPhoneContact into listExistingUser, removes duplicates and refreshes both pages.
 * setupViewPager builds the two pages that receive these lists. The toolbar action moves from the
 * friends page to the invite page, then opens MainActivity in a fresh task.
 */
package com.norvezo.wya.main.onboarding

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.app.LoaderManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.view.ViewPager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.onboarding.add_friends.AddFriendsFragment
import com.norvezo.wya.main.onboarding.contacts.ContactsFragment
import com.norvezo.wya.model.ContactsModel
import com.norvezo.wya.model.OnboardingModel
import com.norvezo.wya.model.OnboardingRequest
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.User
import com.norvezo.wya.utils.PrefKeys
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.widget.SegmentedTab
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class OnboardingFragment : BaseFragment<Contacts.View, Contacts.Presenter>(), Contacts.View {
    var TAG = OnboardingFragment::class.java.canonicalName
    lateinit var segmentedTab: SegmentedTab
    lateinit var trans: FragmentTransaction
    var mPresenter: Contacts.Presenter = ContactsPresenter()
    var mView: Contacts.View = this
    /**
     * Registered users matched to phone contacts, shown on the first page. The same list instance
     * is handed to AddFriendsFragment through setListData.
     */
    var listExistingUser = ArrayList<User>()
    /**
     * A CopyOnWriteArrayList because showUpdatedData removes contacts while iterating over it. Its
     * iterator walks a snapshot, so those removals do not throw ConcurrentModificationException.
     */
    var listPhoneContact = CopyOnWriteArrayList<User>()
    /**
     * Raw numbers sent to the server. requestOnBoardingContact strips empty strings from this same
     * instance before sending.
     */
    var listContactRequest = ArrayList<String>()
    var addFriendsFragment = AddFriendsFragment()
    var contactsFragment = ContactsFragment()

    /**
     * Upper-case country ISO code of the network carrier, or of the default locale when the carrier gives none
     */
    private val countryCodeFromCarrier: String
        get() {
            // Throws if the fragment is no longer attached to an activity.
            val tm = activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var countryCode = tm.networkCountryIso.toString()
            if (countryCode.isEmpty()) {
                // Fall back to the country of the default locale
                countryCode = Locale.getDefault().country
            }
            Log.i(TAG, "country code:$countryCode")
            // For example, a carrier ISO of "in" is returned as "IN".
            return countryCode.toUpperCase()
        }

    /**
     * Walks every phone row of the given contact and keeps overwriting number, so the last row's
     * number wins. It returns "" when the contact has no phone rows, and throws if the query
     * returns null.
     */
    private fun getPhoneNumber(contactId: Long): String {
        var number: String = ""
        val phoneCursor =
                context!!.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " +
                                Uri.encode(contactId.toString()), null, null)!!

        Log.i(TAG, "phoneCursor:" + phoneCursor.count)

        if (phoneCursor.moveToFirst()) {
            do {
                number = phoneCursor.getString(
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                Log.i(TAG, "contact number:$number")
            } while (phoneCursor.moveToNext())
        }
        phoneCursor.close()
        return number
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_onboarding
    }

    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        // Attaches this fragment to the presenter, so the presenter's callbacks can reach
        // showUpdatedData, showMessage and error.
        mPresenter.attachView(mView)
        trans = fragmentManager!!.beginTransaction()
        // Either prompts for READ_CONTACTS or, if it is already granted, starts loading contacts
        // straight away.
        requestContacts()
        // The layout must be focusable in touch mode and hold focus, or the key listener below
        // would not receive the back key.
        this.view!!.findViewById<FrameLayout>(R.id.flOnboarding).isFocusableInTouchMode = true
        this.view!!.findViewById<FrameLayout>(R.id.flOnboarding).requestFocus()
        // Consume the back key so onboarding can't be left with it
        this.view!!.findViewById<FrameLayout>(R.id.flOnboarding).setOnKeyListener { _, keyCode, event ->
            event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    /**
     * Looks through foreground processes for a package list entry equal to the system permission
     * activity name, and reports true on the first match.
     */
    private fun isPermissionDialogVisible(): Boolean {
        val activityManager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        for (processInfo in runningAppProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (activeProcess in processInfo.pkgList) {
                    if (activeProcess == "com.android.packageinstaller.permission.ui.GrantPermissionsActivity") {
                        Log.i(TAG, "isPermissionDialogVisible:true")
                        return true
                    }
                }
            }
        }
        Log.i(TAG, "isPermissionDialogVisible:false")
        return false
    }

    private fun requestContacts() {
        Log.i(TAG, "requested Contacts")
        // Without the permission, the request's outcome comes back in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context!!,
                        Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSIONS_REQUEST_READ_CONTACTS)
        } else {
            showContacts()
        }
    }

    /**
     * Does nothing but show a snackbar when offline. Otherwise it shows a progress indicator and
     * hands the request to the presenter, whose reply arrives in showUpdatedData or showMessage.
     */
    private fun requestOnBoardingContact(listContact: ArrayList<String>) {
        if (Utility.isNetworkAvailable(activity)) {
            ProgressUtil.show(activity!!, R.string.loading)
            // Empty numbers are removed in place from the caller's list before the request is
            // built.
            listContact.removeAll(setOf(""))
            val reqOnboarding = OnboardingRequest(countryCodeFromCarrier, listContact)
            Log.i(TAG, "reqOnboarding:$reqOnboarding")
            mPresenter.loadUpdatedData(activity!!, reqOnboarding)
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    /**
     * Creates fresh page fragments and stores them in the fields, so later setListData calls reach
     * the pages actually shown. The false flag hands over the lists without the refresh that the
     * later true calls ask for.
     */
    private fun setupViewPager(viewPager: ViewPager, segmentedTab: SegmentedTab) {
        val listFragment = ArrayList<Fragment>()
        val stringArray = ArrayList<String>()

        addFriendsFragment = AddFriendsFragment()
        addFriendsFragment.setListData(listExistingUser, false)

        contactsFragment = ContactsFragment()
        contactsFragment.setListData(listPhoneContact, false)

        listFragment.add(addFriendsFragment)
        listFragment.add(contactsFragment)
        // Titles are added in the same order as the fragments: index 0 is add-as-friend and index
        // 1 is invite. The toolbar action depends on index 0 being the friends page.
        stringArray.add(getString(R.string.add_as_friend))
        stringArray.add(getString(R.string.invite))

        viewPager.adapter = SubTabAdapter(childFragmentManager, context!!, listFragment)
        segmentedTab.setupWithViewPager(viewPager)
        segmentedTab.setup(stringArray)
    }

    /**
     * Fetch phone contact and check with all existing/Registered users
     */
    private fun showContacts() {

        // Loader id 0; initLoader reuses an existing loader with that id instead of creating a new
        // one. The callbacks rebuild the contact lists each time a cursor is delivered.
        loaderManager.initLoader(0, Bundle(), object : LoaderManager.LoaderCallbacks<Cursor> {

            override fun onCreateLoader(id: Int, bundle: Bundle): Loader<Cursor> {
                val placeCursorLoader = CursorLoader(activity!!,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        null,
                        null, null)
                return placeCursorLoader
            }

            // Clears and rebuilds both lists from the cursor, one User per phone row, so a contact
            // with two numbers gives two entries. On an empty cursor, moveToFirst leaves it after
            // the last row and the loop body never runs.
            override fun onLoadFinished(objectLoader: Loader<Cursor>, cursor: Cursor) {
                Log.i(TAG, "Cursor count:" + cursor.count)
                listPhoneContact.clear()
                listContactRequest.clear()
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
                    val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                    val contact = User()
                    contact.phoneNumber = number
                    contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))

                    listContactRequest.add(number)

                    listPhoneContact.add(contact)

                    cursor.moveToNext()
                }
                Log.i(TAG, "listContact:$listContactRequest")
                // With numbers, the server decides who is registered. With none, no request is
                // made, and the friends page is refreshed with a deduplicated copy of its current
                // list.
                if (listContactRequest.size > 0) {
                    requestOnBoardingContact(listContactRequest)
                } else {
                    // Deduplication uses User's equals and hashCode, and the HashSet does not keep
                    // the original order.
                    val hashSet = HashSet<User>()
                    hashSet.addAll(listExistingUser)
                    listExistingUser.clear()
                    listExistingUser.addAll(hashSet)


                    addFriendsFragment.setListData(listExistingUser, true)
                }
            }

            override fun onLoaderReset(cursorLoader: Loader<Cursor>) {

            }
        })
    }

    override fun bindToolbarViews(title: TextView, tvAction: TextView?, ivNotification: ImageView,
                                  ivSearch: ImageView, ivAdd: ImageView,
                                  layoutToolbar: RelativeLayout?, civAvatar: CircleImageView?,
                                  tvBadge: TextView?) {
        title.setText(R.string.title_onboarding)
        val ac = activity as BaseActivity<*, *>
        ac.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        // The segmented tab lives in the activity layout, not in this fragment's view.
        segmentedTab = activity!!.findViewById(com.norvezo.wya.production.R.id.segmentedTab)
        // show the action text and the tabs, hide the notification icon
        tvAction!!.visibility = View.VISIBLE
        ivNotification.visibility = View.GONE
        segmentedTab.visibility = View.VISIBLE

        val prefrenceHelper = PrefrenceHelper(context!!)
        // Copies the saved access token into the shared PrefKeys.TOKEN before the pages are built.
        PrefKeys.TOKEN = prefrenceHelper.getValueString("access_token")
        setupViewPager(view!!.findViewById<ViewPager>(R.id.viewpager), segmentedTab)

        tvAction.setOnClickListener {
            // On the first page the action only moves to the invite page. On the second it
            // launches MainActivity.
            if (view!!.findViewById<ViewPager>(R.id.viewpager).currentItem == 0) {
                view!!.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1)
            } else {
                val intent = Intent(context, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes the onboarding activity from the back stack, so
                // back from MainActivity cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }
        }

    }

    companion object {
        /**
         * Request code for the READ_CONTACTS prompt, also passed to the re-request dialog.
         */
        private val PERMISSIONS_REQUEST_READ_CONTACTS = 2
    }

    override fun error(message: String?) {
        Log.i(TAG, "error:$message")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Only index 0 is checked because a single permission is requested. An empty result, as
        // when the request is cancelled, falls to the denied branch.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        } else {
            // The rationale check is true after a plain denial. It is false once the user has
            // chosen not to be asked again, so the dialog then points the user to the system
            // settings.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                // user denied for the first time
                val message = getString(R.string.permission_denied_contact)
                showAlertDialogOnPermissionDenied(message, Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_READ_CONTACTS)
            } else {
                // user denied for the second time from system
                val message = getString(R.string.permission_denied_contact_re_enable)
                showAlertDialogOnPermissionReEnable(message)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showMessage(msg: String) {
        Log.i(TAG, "showMessage:$msg")
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(msg)
        }
    }

    override fun showUpdatedData(contactsModel: ContactsModel) {

    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {

    }

    /**
     * Returns early if detached. users!! throws when the response carries no users list.
     */
    override fun showUpdatedData(onboardingModel: OnboardingModel) {
        if (activity == null) {
            return
        }
        val listExisting = onboardingModel.users!!
        // An empty server list leaves both lists as they were, though the pages are still
        // refreshed below.
        if (listExisting.size > 0) {
            listExistingUser.clear()

            val listIter = listPhoneContact.listIterator()
            while (listIter.hasNext()) {
                val contact = listIter.next()

                val listIterServer = listExisting.listIterator()

                // The inner loop keeps going after a match, because the same contact can match
                // more than one registered user.
                while (listIterServer.hasNext()) {
                    val regCont = listIterServer.next()
                    // Whitespace, dashes and parentheses are stripped from both numbers, and the
                    // match is "contains", ignoring case. So a device number "555-1234" becomes
                    // "5551234" and matches a registered "+1 555-1234".
                    // One contact can match several registered users, and each of them is added.
                    val numberContactList = contact.phoneNumber!!.replace(Regex("[\\s()\\-]"), "")
                    val numberRegistered = regCont!!.phoneNumber!!.replace(Regex("[\\s()\\-]"), "")
                    Log.i(TAG, " user.phoneNumber$numberRegistered is contain contact.phoneNumber" + numberContactList + " :" + numberRegistered.contains(numberContactList))
                    if (numberRegistered.contains(numberContactList, true)) {
                        listExistingUser.add(regCont)
                        // Removes the contact from the live list; the outer iterator still walks
                        // its snapshot, so iteration is unaffected.
                        listPhoneContact.remove(contact);
                    }
                }

            }
        }

        // Several contacts can match one registered user. For example, "5551234" and "555 1234"
        // both match user U, so the same U instance is added twice and the set keeps one.
        val hashSet = HashSet<User>()
        hashSet.addAll(listExistingUser)
        listExistingUser.clear()
        listExistingUser.addAll(hashSet)

        // Refreshes both pages with the split lists: matched users to the friends page, unmatched
        // contacts to the invite page.
        addFriendsFragment.setListData(listExistingUser, true)
        contactsFragment.setListData(listPhoneContact, true)
    }


}
