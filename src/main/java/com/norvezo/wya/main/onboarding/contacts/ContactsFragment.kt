/*
 * Shows the contacts that can be invited on an onboarding page, lets the user pick one, and opens
 * an SMS app with a prefilled message to that number. The contact list arrives from outside
 * through setListData and is shared by reference with ContactsAdapter. onItemChecked keeps at most
 * one user checked and stores that number in stContact, which the invite button then reads. Each
 * onResume checks READ_CONTACTS and, if it is granted, starts a phone-contacts loader whose
 * completion refreshes the no-data label. Permission results either show the contacts or show one
 * of two explanatory dialogs.
 */
package com.norvezo.wya.main.onboarding.contacts

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.LoaderManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.onboarding.Contacts
import com.norvezo.wya.main.onboarding.ContactsPresenter
import com.norvezo.wya.model.ContactsModel
import com.norvezo.wya.model.OnboardingModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.User
import com.norvezo.wya.utils.Toaster

import de.hdodenhof.circleimageview.CircleImageView

import java.util.concurrent.CopyOnWriteArrayList

class ContactsFragment : BaseFragment<Contacts.View, Contacts.Presenter>(), Contacts.View {
    override fun getLayoutId(): Int {
        return R.layout.fragment_contacts
    }

    var TAG = ContactsFragment::class.java.canonicalName
    /**
     * The presenter is created with the fragment but only gets its view once initViews2 runs.
     */
    var mPresenter: Contacts.Presenter = ContactsPresenter()
    var mView: Contacts.View = this
    var contactsAdapter: ContactsAdapter? = null
    /**
     * Holds the number of the last selected contact; while it is empty, the invite button shows a
     * snackbar instead of opening SMS.
     */
    var stContact = ""
    /**
     * Set by setListData; setUserVisibleHint checks it so the no-data label is only updated after
     * a list has been delivered.
     */
    var isResponseGot: Boolean = false

    /**
     * The adapter receives this exact list object when it is constructed in initViews2.
     */
    var userList: CopyOnWriteArrayList<User> = CopyOnWriteArrayList()

    /**
     * Only checks the permission and does not request it, so when it is missing nothing happens
     * here.
     */
    private fun requestContacts() {
        Log.i(TAG, "requested Contacts")
        if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            //Showing Contacts
            showContacts()
        }
    }

    private fun setComponentVisibility() {
        // Both views must be present in the layout. An empty list shows the "no contacts" text;
        // otherwise the label becomes INVISIBLE, which keeps its space in the layout.
        if (view.findViewById<View>(R.id.tvNoData) as TextView? != null && view.findViewById<View>(R.id.chkSelectAll) as CheckedTextView? != null) {
            if (userList.size == 0) {
                (view.findViewById<View>(R.id.tvNoData) as TextView).text = getString(R.string.no_contacts_found)
                (view.findViewById<View>(R.id.tvNoData) as TextView).visibility = View.VISIBLE
            } else {
                (view.findViewById<View>(R.id.tvNoData) as TextView).visibility = View.INVISIBLE
            }
        }
    }

    private fun setTextColor(txtInviteYourContacts: TextView?) {
        // The first 24 characters are black, the rest take the button colour
        val spannableString = SpannableString(getString(R.string.invite_your_contacts_to_wya))
        val black = ForegroundColorSpan(ContextCompat.getColor(activity, android.R.color.black))
        // Span ends are exclusive, so for a 30-character string, indices 0–23 are black and
        // indices 24–29 take btnColor.
        spannableString.setSpan(black, 0, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val red = ForegroundColorSpan(ContextCompat.getColor(activity, R.color.btnColor))
        spannableString.setSpan(red, 24, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Appends rather than replacing, so any text the layout already gave this view stays in
        // front of the coloured string.
        txtInviteYourContacts!!.append(spannableString)
    }

    /**
     * initLoader with id 0 reuses the loader if it already exists, so repeated onResume calls do
     * not start a new query; a loader that already has data reports it again.
     */
    private fun showContacts() {
        //Trigger the loader to start
        getLoaderManager().initLoader(0, Bundle(), object : LoaderManager.LoaderCallbacks<Cursor> {
            override fun onCreateLoader(id: Int, bundle: Bundle): Loader<Cursor> {
                // Asks for every phone data row of every contact, with the three PROJECTION
                // columns, no filter and no sort order.
                return CursorLoader(
                        activity,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                        null, null, null)
            }

            // Only the cursor count is logged; the label is driven by userList, not by the rows in
            // this cursor.
            override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
                Log.i(TAG, "Cursor count:" + cursor.count)
                setComponentVisibility()
            }

            override fun onLoaderReset(loader: Loader<Cursor>) {

            }
        })
    }

    /**
     * Uses getView(), so it must run after the fragment's view exists; it wires the list, the
     * coloured heading, the invite button and the adapter.
     */
    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        mPresenter.attachView(mView)

        (getView().findViewById<View>(R.id.rvContactLst) as RecyclerView?)!!.layoutManager = LinearLayoutManager(activity)
        (getView().findViewById<View>(R.id.rvContactLst) as RecyclerView?)!!.itemAnimator = DefaultItemAnimator()
        setTextColor(getView().findViewById<View>(R.id.txtInviteYourContacts) as TextView?)


        (getView().findViewById<View>(R.id.btnInvite) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (stContact.isNotEmpty()) {

                    // Builds an sms: URI from the single stored number, and the sms_body extra
                    // prefills the download message.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + stContact))
                    intent.putExtra("sms_body", getString(R.string.download_wya_app_from_play_store))
                    startActivity(intent)
                } else {
                    (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.select_at_least_one_contact_to_invite))
                }
            }


        })


        Log.i(TAG, "chatList:" + userList.toString())
        contactsAdapter = ContactsAdapter(context, userList, object : ContactsAdapter.OnItemCheckListener {

            // Single selection: stores the number, clears every flag, sets only the tapped row to
            // the reported state, and then rebinds all rows. For example, tapping row 2 while row
            // 0 is checked leaves only row 2 checked.
            override fun onItemChecked(phoneNumber: String?, checked: Boolean, position: Int) {
                if (phoneNumber != null) {
                    stContact = phoneNumber
                } else {
                    throw NullPointerException()
                }

                for (i in userList.indices) {
                    userList[i].isChecked = false
                }


                // position was captured in bind, so it indexes userList as it was when that row
                // was last bound.
                userList[position].isChecked = checked
                (getView().findViewById<View>(R.id.rvContactLst) as RecyclerView?)!!.adapter.notifyDataSetChanged()
                Log.i(TAG, "stContact:" + stContact)
            }


        })

        (getView().findViewById<View>(R.id.rvContactLst) as RecyclerView?)!!.adapter = contactsAdapter
    }


    override fun onRequestPermissionsResult(permsReqCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is read, because the request in this flow is for READ_CONTACTS
        // alone.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        } else {
            // Permission request was denied.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                var message = getString(R.string.permission_denied_contact)
                showAlertDialogOnPermissionDenied(message, Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_READ_CONTACTS)
            } else {
                var message = getString(R.string.permission_denied_contact_re_enable)
                showAlertDialogOnPermissionReEnable(message)
            }
        }


    }

    override fun onResume() {
        super.onResume()
        // Checking on every resume means contacts load once the permission has been granted, for
        // example after returning from system settings.
        requestContacts()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Runs as the page becomes visible, and only after a list has been delivered.
        if (isVisibleToUser && isResponseGot) {
            setComponentVisibility()
        }
    }

    /**
     * Replaces the stored list reference and the response flag, then asks the adapter, if one
     * exists yet, to rebind all rows.
     */
    fun setListData(listNotExistingUser: CopyOnWriteArrayList<User>, isResponseGot: Boolean) {
        this.isResponseGot = isResponseGot
        userList = listNotExistingUser
        Log.i(TAG, "setListData chatList:" + userList.toString())
        if (contactsAdapter != null) {
            contactsAdapter!!.notifyDataSetChanged()
        }
    }


    override fun bindToolbarViews(title: TextView, txtSubtitle: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, layout: RelativeLayout?, ivProfile: CircleImageView?, txtAction: TextView?) {

    }



    override fun showUpdatedData(onboardingModel: OnboardingModel) {

    }

    override fun showUpdatedData(contactsModel: ContactsModel) {

    }



    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {


    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        // A family response is shown only as its message text in a short toast.
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showMessage(msg: String) {
        // activity is null once the fragment is detached, so the snackbar is skipped in that case.
        val activity = activity
        if (activity != null)
            (activity as BaseActivity<*, *>).showSnackbar(msg)
    }

    override fun error(message: String?) {

    }

    companion object {

        /**
         * Request code passed to the rationale dialog when it asks for the permission again.
         */
        private val PERMISSIONS_REQUEST_READ_CONTACTS = 2

        // The columns to return from the query
        private val PROJECTION = arrayOf(
                // The contact's row id
                ContactsContract.Data._ID,

                // A pointer to the contact that is more permanent than _ID
                ContactsContract.Data.LOOKUP_KEY,

                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY
        )
    }
}
