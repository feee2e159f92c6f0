/*
 * Runs the sign-up screen. It collects name, email, password, phone number and an optional profile
 * picture, checks them, and builds a SignUpRequest that the presenter sends. A picture is first
 * taken by camera or picked from the gallery, copied into one local file, cropped, and then
 * uploaded with an HTTP PUT to a pre-signed URL on a background task; only after that upload
 * succeeds is the request sent. The flags isProfilePictureAvailable and isSignUpPending, plus the
 * stored keys "profile_picture_url" and "image_url", connect these steps. On a successful reply it
 * saves the user's token and fields, then opens VerifyFragment.
 */
package com.norvezo.wya.main.signup

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.verify.VerifyFragment
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.SignUpModel
import com.norvezo.wya.model.SignUpRequest
import com.norvezo.wya.utils.CircleTransform
import com.norvezo.wya.utils.InternalStorageContentProvider
import com.norvezo.wya.utils.PrefKeys
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import de.hdodenhof.circleimageview.CircleImageView
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Sign up Screen
 *
 */
class SignUpFragment : BaseFragment<SignUp.View, SignUp.Presenter>(), SignUp.View {

    /**
     * Activity-result codes. REQUEST_CODE_TAKE_PICTURE also serves as the request code for the
     * camera permission prompt.
     */
    private val REQUEST_CODE_GALLERY = 0x1
    private val REQUEST_CODE_TAKE_PICTURE = 0x2
    private var androidId = ""
    /**
     * Set only in setAndSaveBitmap, in the same call that sets isProfilePictureAvailable. The
     * upload path runs only when that flag is true, so strImage is initialized whenever
     * uploadImage reads it.
     */
    private lateinit var strImage: String
    private var textWatcherListener: TextWatcher? = null
    private var TAG = SignUpFragment::class.java.canonicalName
    /**
     * Phone number as shown in the field after formatting. doSignUp and sendSignUpRequest strip
     * its whitespace before sending it.
     */
    private var formattedNumber = ""
    /**
     * Last phone text recorded by the watcher or by formatPhoneNumber. afterTextChanged compares
     * its length with the new text to decide whether to reformat.
     */
    private var stPhoneNumber = ""
    /**
     * Result of the last parse attempt, not of a full validity check. setValidationSignUpApi
     * rejects the phone number when this is false.
     */
    private var isValidPhonuNumber = true
    private var isProfilePictureAvailable = false
    /**
     * Set when sign-up is tapped with a picture but no pre-signed URL is stored yet. The next
     * showUpdatedData(PreSignedURLModel) clears it and starts the upload.
     */
    private var isSignUpPending = false
    private var prefrenceHelper: PrefrenceHelper? = null
    /**
     * A single transaction created in initViews2 and reused for the back-press animations and for
     * opening VerifyFragment.
     */
    private lateinit var trans: FragmentTransaction
    /**
     * Region used to parse numbers typed without a leading plus sign. It is read once from the
     * carrier or the locale.
     */
    private var countryCode = ""
    private var token = ""

    /**
     * The view must be attached before any presenter call, so initViews2 calls attachView first.
     */
    private var mPresenter: SignUp.Presenter = SignUpPresenter()
    private var mView: SignUp.View = this

    override fun getLayoutId() = R.layout.fragment_signup

    /**
     * The same file receives the camera output and the gallery copy, and it is the crop input.
     * removeOriginalImage deletes it once cropping succeeds.
     */
    private fun pathOriginalImage() = getProfilePicFile()

    @SuppressLint("HardwareIds", "NewApi")
    override
    /**
     * Wires every listener and starts the pre-signed URL request. Attaching the presenter must
     * come before the loadUpdatedData calls made here.
     */
    fun initViews2(savedInstanceState: Bundle?, rootView: View) {
        setHasOptionsMenu(true)

        mPresenter.attachView(mView)
        trans = fragmentManager!!.beginTransaction()

        prefrenceHelper = PrefrenceHelper(requireContext())

        var token = FirebaseInstanceId.getInstance().token

        // Strips any whitespace typed or pasted into the email and password fields;
        // inputFilterWhitespace does the work.
        requireView().findViewById<TextInputLayout>(
            R.id.inputLayoutEmail
        ).editText!!.filters = arrayOf<InputFilter>(inputFilterWhitespace())

        requireView().findViewById<TextInputEditText>(R.id.edtPassword).filters = arrayOf<InputFilter>(inputFilterWhitespace())

        //PreSignedURL
        androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        mPresenter.loadUpdatedData(requireActivity())

        requireView().findViewById<ImageView>(R.id.imgProfile).setOnClickListener {
            showAlertDialog()
        }

        // The phone field shows no hint until focused. While focused, the floating hint is enabled
        // and the inner hint becomes the country-code prompt.
        requireView().findViewById<TextInputEditText>(R.id.edtPhone).hint = ""
        requireView().findViewById<TextInputEditText>(R.id.edtPhone).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).isHintEnabled = hasFocus
                if (hasFocus) {
                    requireView().findViewById<TextInputEditText>(R.id.edtPhone).hint = requireContext().getString(R.string.country_code)
                } else {
                    requireView().findViewById<TextInputEditText>(R.id.edtPhone).hint = getString(R.string.phone_number)
                }
            }
        }
        // Read before the watcher is attached, so every parse in the watcher has a region.
        countryCode = getCountryCodeFromCarrier()
        textWatcherListener = object : TextWatcher {

            override fun afterTextChanged(edtPhoneNumber: Editable?) {
                // An empty field clears formattedNumber and returns before any parse.
                // stPhoneNumber keeps its earlier value.
                if (edtPhoneNumber.toString().isEmpty()) {
                    formattedNumber = edtPhoneNumber.toString()
                    return
                }
                // Reformats only when the text has grown since the last stored value, so deleting
                // characters never triggers a reformat that would put them back. A shorter or
                // equal text is recorded as the number and re-checked without reformatting.
                if (stPhoneNumber.length < edtPhoneNumber.toString().length) {
                    formatPhoneNumber(edtPhoneNumber.toString())
                } else {
                    // The shorter or equal text is recorded unformatted. A parse that succeeds
                    // marks the number valid; a NumberParseException marks it invalid.
                    stPhoneNumber = edtPhoneNumber.toString()
                    formattedNumber = stPhoneNumber
                    isValidPhonuNumber = try {
                        PhoneNumberUtil.createInstance(requireActivity()).parse(stPhoneNumber, countryCode)
                        true
                    } catch (e: NumberParseException) {
                        false
                    }
                }

            }

            override fun beforeTextChanged(edtPhoneNumber: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(edtPhoneNumber: CharSequence?, start: Int, before: Int, count: Int) {}

        }
        // formatPhoneNumber removes and re-adds this same listener instance around its own
        // setText.
        requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).editText!!.addTextChangedListener(textWatcherListener)
        requireView().findViewById<Button>(R.id.btnSignUp).setOnClickListener { doSignUp() }

        // Goes through getPreSignedURL, which shows a snackbar instead of calling the presenter
        // when there is no network.
        getPreSignedURL()
    }

    /**
     * Do Sign Up
     */
    private fun doSignUp() {
        // The phone value is read from the field again here, so the empty check in validation sees
        // the current text, not the watcher's last copy.
        val stName = requireView().findViewById<TextInputLayout>(R.id.inputLayoutName).editText!!.text.toString()
        val stEmail = requireView().findViewById<TextInputLayout>(R.id.inputLayoutEmail).editText!!.text.toString()
        val stPassword = requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).editText!!.text.toString()
        stPhoneNumber = requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).editText!!.text.toString()
        // Clearing all four errors first means only the field that fails in this pass shows an
        // error.
        requireView().findViewById<TextInputLayout>(R.id.inputLayoutName).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.inputLayoutEmail).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).isErrorEnabled = false


        // Three outcomes. With no picture, the request is sent at once. With a picture and a
        // stored upload URL, the upload runs and onPostExecute sends the request. With a picture
        // but no URL, the sign-up is marked pending and a URL is requested.
        if (setValidationSignUpApi(stName, stEmail, stPassword, stPhoneNumber)) {
            if (!isProfilePictureAvailable || !SharedPreferenceUtil.getString(
                    "profile_picture_url",
                    ""
                ).isNullOrEmpty()
            ) {
                // Inside the outer condition, this is true only when a picture exists and an
                // upload URL is already stored.
                if (isProfilePictureAvailable) {
                    ProgressUtil.show(requireActivity(), R.string.signing_up)
                    val urlStr = SharedPreferenceUtil.getString("profile_picture_url", "")
                    val uploadImage = AsyncUploadImage()
                    uploadImage.execute(URL(urlStr))
                } else {
                    ProgressUtil.show(requireActivity(), R.string.signing_up)

                    var token = FirebaseInstanceId.getInstance().token
                    // Removes whitespace only. For example, "+1 650-253-0000" becomes
                    // "+1650-253-0000"; the hyphens stay.
                    val phoneNumber = formattedNumber.replace(Regex("\\s"), "")
                    // This branch is reached only when isProfilePictureAvailable is false, so the
                    // default address is the one used.
                    val picUrl = if (isProfilePictureAvailable) SharedPreferenceUtil.getString("image_url", "") else "https://storage.example/profile-pic/default-avatar"
                    val reqSignUp = SignUpRequest(
                        stName, stEmail,
                        stPassword, phoneNumber, picUrl, token, "android",
                        Locale.getDefault().toString(), "NA", "0",
                        resources.getString(R.string.app_name), "1.0.7.1", 9.toString()
                    )

                    // The reply arrives through showUpdatedData(SignUpModel); the progress shown
                    // just above stays up until then.
                    mPresenter.loadUpdatedData(requireActivity(), reqSignUp)
                }
            } else {
                // Progress stays visible while the URL is fetched.
                // showUpdatedData(PreSignedURLModel) continues the sign-up through the upload.
                ProgressUtil.show(requireActivity(), R.string.signing_up)
                isSignUpPending = true
                getPreSignedURL()
            }
        }

    }

    override fun bindToolbarViews(
        title: TextView,
        txtTitle: TextView?,
        ivNotification: ImageView,
        ivSearch: ImageView,
        ivAdd: ImageView,
        rlContainer: RelativeLayout?,
        ivProfile: CircleImageView?,
        tvLocation: TextView?
    ) {
        // The host must be a BaseActivity with a support action bar, and txtTitle must be
        // non-null, or the !! casts throw.
        title.setText(R.string.title_signup)
        (requireActivity() as BaseActivity<*, *>).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (requireActivity().findViewById<View>(com.google.android.gms.R.id.toolbar) as Toolbar).setNavigationIcon(
            R.drawable.ic_arrow_back_black_24dp
        )

        txtTitle!!.visibility = View.GONE
        ivNotification.visibility = View.GONE
    }

    override fun error(strMsg: String?) {
    }

    override fun onAttach(context: Context?) {
        // Casts the host to AppCompatActivity and requires an action bar, since it is shown before
        // any view exists.
        super.onAttach(context)
        (activity as AppCompatActivity).supportActionBar!!.show()
    }

    /**
     * Shows the server message, which must be non-null. Only a non-empty token saves the user data
     * and moves on to verification; otherwise the screen stays as it is.
     */
    override fun showUpdatedData(signUpModel: SignUpModel) {
        val helper = PrefrenceHelper(requireContext())

        (requireActivity() as BaseActivity<*, *>).showSnackbar(signUpModel.message!!)

        val token = signUpModel.token
        if (!token.isNullOrEmpty()) {

            helper.setSecretToken(token!!)

            helper.setUserName(signUpModel.name!!)
            helper.setValueString("user_id", signUpModel.get_id())
            helper.setValueString("email", signUpModel.email)
            // Marks the phone as unverified so the verification step that follows has to be
            // completed.
            SharedPreferenceUtil.putValue("is_phone_verified", false)
            // PrefKeys.TOKEN is refreshed from the value stored under "access_token" right after
            // the token is saved.
            PrefKeys.TOKEN = helper.getValueString("access_token")

            // An empty image value keeps any previously stored "user_image".
            if (!TextUtils.isEmpty(signUpModel.userImage)) {
                helper.setValueString("user_image", signUpModel.userImage)
            }

            // Uses the transaction begun in initViews2 to add or reuse the VerifyFragment under
            // its class name as the tag.
            addOrGetFragment(
                trans, R.id.main, VerifyFragment::class.java.canonicalName,
                VerifyFragment()
            )
        }

    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
    }

    override fun showUpdatedData(preSignedURLModel: PreSignedURLModel) {
        // Two URLs are kept: the pre-signed address used as the PUT target, and the image address
        // sent as the profile picture in SignUpRequest.
        SharedPreferenceUtil.putValue("profile_picture_url", preSignedURLModel.preSignedUrl)
        SharedPreferenceUtil.putValue("image_url", preSignedURLModel.url)

        // Resumes a sign-up that doSignUp deferred for lack of a URL. When nothing is pending, the
        // URLs are just stored for later.
        if (isProfilePictureAvailable && isSignUpPending) {
            isSignUpPending = false
            val urlStr = SharedPreferenceUtil.getString("profile_picture_url", "")
            val uploadImage = AsyncUploadImage()
            uploadImage.execute(URL(urlStr))
        }

        Log.i(TAG,"got URL:"+preSignedURLModel.url)
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showMessage(msg: String) {
        (requireActivity() as BaseActivity<*, *>).showSnackbar(msg)
    }

    /**
     * Take Profile pic using camera or gallery
     */
    private fun showAlertDialog() {
        // The choice is made by comparing the tapped label with the string resources, so the two
        // labels must differ.
        val options = arrayOf<CharSequence>(getString(R.string.using_camera), getString(R.string.using_gallery))
        AlertDialog.Builder(requireActivity()).apply {

            setTitle(getString(R.string.select_option))

            setItems(options) { dialog, which ->
                dialog.dismiss()

                if (options[which] == getString(R.string.using_camera)) {
                    // The camera opens directly only if permission is already granted. Otherwise
                    // onRequestPermissionsResult handles the answer.
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        takePicture()
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_TAKE_PICTURE)
                    }
                } else {
                    if (options[which] == getString(R.string.using_gallery)) {
                        openGallery()
                    }
                }
            }

        }.show()
    }

    /**
     * Ignores requestCode, because the camera is the only permission asked for here. A grant opens
     * the camera. A denial with a rationale available explains and offers to ask again; otherwise
     * the user is pointed to re-enabling it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture()
            return
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showAlertDialogOnPermissionDenied(
                getString(R.string.permission_denied_camera),
                Manifest.permission.CAMERA,
                REQUEST_CODE_TAKE_PICTURE
            )
            return
        }
        showAlertDialogOnPermissionReEnable(getString(R.string.permission_denied_camera_re_enable))
    }

    /**
     * Open gallery to get the image from the gallery
     */
    private fun openGallery() {
        // Any image type is accepted. onActivityResult copies the chosen content into the shared
        // file before cropping.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    /**
     * Get the Image from camera capture using implict intent launch.
     */
    private fun takePicture() {
        // The camera writes into the output URI: a FileProvider URI for the shared file when
        // external storage is mounted, otherwise the internal content provider's URI. With no
        // camera app present, the error is only logged.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            val imageUri =
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    FileProvider.getUriForFile(
                        requireActivity(),
                        "com.norvezo.wya.production.provider",
                        pathOriginalImage()
                    )
                } else {
                    InternalStorageContentProvider.CONTENT_URI
                }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            intent.putExtra("return-data", true)
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "cannot take picture")
        }
    }


    /**
     * Any result other than RESULT_OK is logged and ignored, whatever the request code. Both
     * picture sources feed the crop step, and the crop result sets the displayed picture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            resultCode != Activity.RESULT_OK -> Log.e(TAG, "You haven't picked Image")
            requestCode == REQUEST_CODE_GALLERY -> {
                // The gallery result must carry a URI. Its content is copied into the shared file
                // so the crop reads one fixed path for both sources.
                val inputStream = requireActivity().contentResolver.openInputStream(data!!.data!!)
                val fileOutputStream = FileOutputStream(pathOriginalImage())
                inputStream!!.copyTo(fileOutputStream)
                fileOutputStream.close()
                inputStream.close()
                startCropImage(this)
            }
            requestCode == REQUEST_CODE_TAKE_PICTURE -> {
                startCropImage(this)
            }
            requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // The RESULT_OK check repeats the first branch's condition, so a successful crop
                // always gets here. The uncropped file is then deleted.
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    removeOriginalImage()
                    val resultUri = result.uri
                    setAndSaveBitmap(resultUri)
                }
            }
        }
    }

    /**
     * Remove original Image when user Proile pic capture using camera or choose from gallery
     */
    private fun removeOriginalImage() {
        val imageFile = pathOriginalImage()
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    /**
     * Scale, Transform and Set circular profile pic
     */
    private fun setAndSaveBitmap(resultUri: Uri?) {
        //scale it
        val bitmapImage = Bitmap.createScaledBitmap(
            MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, resultUri),
            300, 300, false
        )
        //Transform it
        val circleTransform = CircleTransform(requireContext())
        // The circular bitmap is only for display. strImage keeps the path of the cropped file,
        // and that file is what gets uploaded.
        val transformedImage = circleTransform.transform(bitmapImage)
        strImage = resultUri!!.path!!
        Log.i(TAG, "strImage:$strImage")
        Log.i(TAG, "resultUri:$resultUri")

        //set it to the ui (imgViewProfilePic)
        requireView().findViewById<ImageView>(R.id.imgProfile).setImageBitmap(transformedImage)
        // From here on, doSignUp takes the upload path instead of the default picture.
        isProfilePictureAvailable = true
    }

    /**
     * Start croping the profile pic
     */
    private fun startCropImage(signUpFragment: SignUpFragment) {
        // Passing the fragment routes the result to this fragment's onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE. An aspect ratio of 50:50 is a fixed 1:1 square.
        CropImage.activity(Uri.fromFile(pathOriginalImage()))
            .setActivityMenuIconColor(ContextCompat.getColor(requireContext(), android.R.color.black)) // Set icon color in  crop scrreen.
            .setScaleType(CropImageView.ScaleType.CENTER) //Scale the image in Center mode.
            .setGuidelines(CropImageView.Guidelines.ON) //On or Off of rect.
            .setAspectRatio(50, 50) // Set X and Y ratio
            .setFixAspectRatio(true) // Lock the X-----Y ratio
            .setAllowRotation(true) // Allow or disallow Rotation for image
            .start(requireActivity(), signUpFragment)
    }

    /**
     * Convert File to Byte array
     */
    fun fileToBytes(file: File): ByteArray {
        // Sized from available() and filled with one read. On any exception the trace is printed
        // and the array is returned as it stands: empty if the file could not be opened.
        var bytes = ByteArray(0)
        try {
            FileInputStream(file).use {
                bytes = ByteArray(it.available())
                it.read(bytes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bytes
    }

    /**
     * Runs the PUT off the main thread and returns the HTTP status code, or -1 when an IOException
     * occurs.
     */
    private inner class AsyncUploadImage : AsyncTask<URL, Void, Int>() {

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg url: URL?): Int {
            return try {
                uploadImage(*url)
            } catch (e: IOException) {
                Log.e(TAG, "upload failed", e)
                -1
            }
        }

        override fun onProgressUpdate(vararg values: Void?) {
            updateProgress(*values)
        }

        override fun onPostExecute(result: Int?) {
            // Stops if the fragment was detached or lost its view during the upload, since the
            // steps below need both.
            if (!isAdded || view == null) return
            // A failed upload signs up no one with a picture that is not there.
            if (result !in 200..299) {
                ProgressUtil.dismiss()
                (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.picture_upload_failed))
                return
            }
            sendSignUpRequest(result!!)
        }

        private fun uploadImage(vararg url: URL?): Int {
            // The pre-signed URL is used as given, with PUT and a request body. Only the first
            // vararg URL is used.
            var connection: HttpURLConnection = url[0]!!.openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.requestMethod = "PUT"

            //upload the image
            val myFile = File(strImage)

            //put this  into stream
            val byteInputStream = ByteArrayInputStream(fileToBytes(myFile))

            //upload the file
            val os = connection.outputStream
            // Copies the file bytes into the request body in 4096-byte chunks until read returns
            // -1.
            val buffer = ByteArray(4096)
            do {
                val byteRead = byteInputStream.read(buffer)
                if (byteRead == -1) {
                    break
                } else {
                    os.write(buffer, 0, byteRead)
                }
            } while (true)
            os.close()

            // Reading responseCode completes the request and waits for the server's status.
            return connection.responseCode

        }

        private fun updateProgress(vararg values: Void?) {

        }

        /**
         * Rebuilds the request from the field values current at the moment the upload finishes.
         * isProfilePictureAvailable is true on this path, so the stored "image_url" is sent as the
         * picture.
         */
        private fun sendSignUpRequest(result :Int) {

            val stName = requireView().findViewById<TextInputLayout>(R.id.inputLayoutName).editText!!.text.toString()
            val stEmail = requireView().findViewById<TextInputLayout>(R.id.inputLayoutEmail).editText!!.text.toString()
            val stPassword = requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).editText!!.text.toString()

            var token = FirebaseInstanceId.getInstance().token
            val phoneNumber = formattedNumber.replace(Regex("\\s"), "")
            val picUrl = if (isProfilePictureAvailable) SharedPreferenceUtil.getString("image_url", "") else "https://storage.example/profile-pic/default-avatar"
            val reqSignUp = SignUpRequest(
                stName, stEmail,
                stPassword, phoneNumber, picUrl, token, "android",
                Locale.getDefault().toString(), "NA", "0",
                resources.getString(R.string.app_name), "1.0.7.1", 9.toString()
            )

            mPresenter.loadUpdatedData(requireActivity(), reqSignUp)

        }

    }

    private fun inputFilterWhitespace(): InputFilter {
        return object : InputFilter {
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Returning null keeps the typed text unchanged. Any whitespace causes the text to
                // be replaced by a copy without it; for example, a pasted "a b@c" becomes "ab@c".
                val stringBuilder = StringBuilder(end - start)
                var keepOriginal = true
                for (i in start until end) {
                    val c = source[i]
                    if (Character.isWhitespace(c)) keepOriginal = false else stringBuilder.append(c)
                }
                if (keepOriginal) return null else {
                    // Styled input keeps its spans on the filtered copy, so formatting on the
                    // pasted text is not lost.
                    if (source is Spanned) {
                        val sp =
                            SpannableString(stringBuilder)
                        TextUtils.copySpansFrom(source, start, end, null, sp, 0)
                        return sp
                    } else {
                        return stringBuilder
                    }
                }
            }
        }
    }

    /**
     * Checks fields in a fixed order: name, email length, email format, phone present, phone
     * parsed, password length, password minimum, then network. It stops at the first failure, so
     * at most one field error is set per call.
     */
    private fun setValidationSignUpApi(
        stName: String,
        stEmail: String,
        stPassword: String,
        stPhoneNumber: String
    ): Boolean {
        Utility.hideKeyboardFrom(requireActivity() as Context, requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).editText!!)

        if (stName.trim().isEmpty()) {
            // A name made only of whitespace is cleared as well as flagged.
            requireView().findViewById<TextInputEditText>(R.id.edtName).text!!.clear()
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutName).error = getString(R.string.error_empty_name)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutName).isErrorEnabled = true
            return false
        } else if (!Utility.isValidLength(stEmail)) {
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutEmail).error = getString(R.string.error_empty_email)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutEmail).isErrorEnabled = true
            return false
        } else if (!Utility.isValidEMail(stEmail)) {
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutEmail).error = getString(R.string.invalid_email)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutEmail).isErrorEnabled = true
            return false
        } else if (stPhoneNumber.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).error = getString(R.string.error_phone_number_length)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).isErrorEnabled = true
            return false
        } else if (!isValidPhonuNumber) {
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).error = getString(R.string.error_invalid_phone_number)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).isErrorEnabled = true
            return false
        } else if (!Utility.isValidLength(stPassword)) {
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).error = getString(R.string.error_password_length)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).isErrorEnabled = true
            return false
        } else if (!Utility.isValidPasswordLength(stPassword)) {
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).error = getString(R.string.password_length_must_be_at_least_6_characters)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPassword).isErrorEnabled = true
            return false
        } else if (!Utility.isNetworkAvailable(requireActivity())) {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
            return false
        }

        return true
    }

    private fun getPreSignedURL() {
        // Without a network it only shows a snackbar, so a pending sign-up stays pending until
        // another call succeeds.
        if (Utility.isNetworkAvailable(requireActivity())) {
            mPresenter.loadUpdatedData(requireActivity())
        } else {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                Utility.hideKeyboard(requireActivity())
                // Sets animations on the transaction from initViews2, then pops the back stack
                // through the fragment manager.
                trans.setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right
                )
                fragmentManager!!.popBackStack()
                return true
            }
        }
        return false
    }

    /**
     * Parses with the carrier region and, on success, shows the international format and marks the
     * number valid. On failure it keeps the raw text and marks it invalid.
     */
    private fun formatPhoneNumber(stPhoneNumber: String) {
        // Stores the raw, unformatted text that was passed in, not the formatted result written to
        // the field.
        this.stPhoneNumber = stPhoneNumber

        try {
            val mPhoneNumberFormat = PhoneNumberUtil.createInstance(requireActivity())
            val numberProto = mPhoneNumberFormat.parse(stPhoneNumber, countryCode)
            formattedNumber =
                mPhoneNumberFormat.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            isValidPhonuNumber = true
        } catch (e: NumberParseException) {
            isValidPhonuNumber = false
            formattedNumber = stPhoneNumber
            Log.e(TAG, "Caught: " + e.message, e)
        }

        if (formattedNumber.isNotEmpty()) {
            // The listener is detached around setText so writing the formatted text does not
            // re-enter afterTextChanged. The cursor is then moved to the end.
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).editText!!.removeTextChangedListener(textWatcherListener)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).editText!!.setText(formattedNumber)
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).editText!!.setSelection(requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).editText!!.length())
            requireView().findViewById<TextInputLayout>(R.id.inputLayoutPhone).editText!!.addTextChangedListener(textWatcherListener)
        }
        Log.i(TAG, "number:$formattedNumber")
    }

    private fun getCountryCodeFromCarrier(): String {
        val tel = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Uses the network's country code, falling back to the default locale's country when it is
        // empty. The result is upper-cased to region-code form, for example "us" to "US".
        var countryCode = tel.networkCountryIso.toString()
        if (countryCode.isEmpty()) {
            countryCode = Locale.getDefault().country
        }
        Log.i(TAG, "country code:$countryCode")
        return countryCode.toUpperCase()

    }

}
