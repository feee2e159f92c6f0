/*
 * Hosts an image editor for a social post: it shows the image whose URI arrives in the "image"
 * extra, lets the user crop it through CropImage and place coloured text on it through
 * PhotoEditorSDK, and returns a URI to the caller as an activity result. onCreate must set the
 * layout before initView, which wires the editor, the permission helper and the colour list the
 * text popup depends on. Done either returns at once or saves the edited view to a file, stores
 * its path in imageUri and finishes through onBackPressed.
 */
package com.norvezo.wya.main.social

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import com.ahmedadeltito.photoeditorsdk.OnPhotoEditorSDKListener
import com.ahmedadeltito.photoeditorsdk.PhotoEditorSDK
import com.ahmedadeltito.photoeditorsdk.ViewType
import com.norvezo.wya.R
import com.norvezo.wya.production.R as ProductionR
import com.norvezo.wya.main.chat.video.ColorPickerAdapter
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.widget.PermissionUtils
import com.theartofdev.edmodo.cropper.CropImage

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class SocialCropActivity : AppCompatActivity(), View.OnClickListener, OnPhotoEditorSDKListener, PermissionUtils.PermissionGranted {

    /**
     * Created in initView with this activity as its onPermissionGranted callback.
     */
    var utils: PermissionUtils? = null
    /**
     * Text field of the most recently opened text popup; null until the first popup opens,
     * replaced by each new one.
     */
    private var addTextEditText: EditText? = null
    /**
     * Set only by a successful crop; its presence alone makes Done save the edited view even when
     * no text was added.
     */
    private var croppedImageUri: Uri? = null
    /**
     * Value sent back to the caller: the incoming "image" extra at first, replaced by the saved
     * file path after returnBackWithSavedImage.
     */
    private var imageUri: Uri? = null
    private var photoEditorSDK: PhotoEditorSDK? = null
    /**
     * Palette for the text popup; filled in initView, which must run before any popup opens
     * because the popup unwraps it with !!.
     */
    private var colorPickerColors: ArrayList<Int>? = null
    /**
     * Colour for the next text overlay; -1 means none picked yet, which the popup shows as white
     * for prefilled text.
     */
    private var colorCodeTextView = -1

    private fun initView() {

        findViewById<TextView>(R.id.txtToolbarTitle).visibility = View.GONE
        findViewById<ImageView>(R.id.imgBack)?.visibility = View.VISIBLE
        findViewById<ToggleButton>(R.id.toggle_mic).visibility = View.GONE
        findViewById<TextView>(R.id.txtDone).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.button_cropImage).setOnClickListener(this)
        findViewById<ImageButton>(R.id.button_addText).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(this)
        findViewById<TextView>(R.id.txtDone).setOnClickListener(this)
        // The SDK works inside parent_image_rl over the photo_editor_view image and reports its
        // events to this activity.
        photoEditorSDK = PhotoEditorSDK.PhotoEditorSDKBuilder(this)
                .parentView(findViewById(R.id.parent_image_rl))
                .childView(findViewById(R.id.photo_editor_view))
                .deleteView(findViewById(R.id.delete_rl))
                .buildPhotoEditorSDK()
        photoEditorSDK?.setOnPhotoEditorSDKListener(this)
        // Without an "image" extra the editor stays empty and imageUri stays null, so a later
        // result carries the string "null".
        if (intent.extras != null && intent.getStringExtra("image") != null) {
            imageUri = Uri.parse(intent.getStringExtra("image"))
            findViewById<ImageView>(R.id.photo_editor_view)?.setImageURI(imageUri)
            // On first creation no popup has opened yet, so addTextEditText is still null and this
            // call does nothing.
            addAlreadyAddedText()
        }

        utils = PermissionUtils(this)
        utils?.setPermissionGranted(this)

        colorPickerColors = ArrayList()
        colorPickerColors?.add(resources.getColor(R.color.black))
        colorPickerColors?.add(resources.getColor(R.color.blue_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.brown_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.green_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.orange_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.red_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.red_orange_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.sky_blue_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.violet_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.white))
        colorPickerColors?.add(resources.getColor(R.color.yellow_color_picker))
        colorPickerColors?.add(resources.getColor(R.color.yellow_green_color_picker))
    }

    /**
     * Builds a new full-screen popup on every call; text and colorCode prefill it when editing,
     * while "" and -1 open a blank one. The Done handler reads colorCodeTextView, so it uses
     * whatever colour was last picked rather than the colorCode argument.
     */
    private fun openAddTextPopupWindow(text: String, colorCode: Int) {
        colorCodeTextView = colorCode
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        @SuppressLint("InflateParams")
        val addTextPopupWindowRootView = inflater.inflate(R.layout.add_text_popup_window, null)
        addTextEditText = addTextPopupWindowRootView.findViewById(R.id.add_text_edit_text)
        val addTextDoneTextView = addTextPopupWindowRootView.findViewById<TextView>(R.id.add_text_done_tv)
        val addTextColorPickerRecyclerView = addTextPopupWindowRootView.findViewById<RecyclerView>(R.id.add_text_color_picker_recycler_view)
        addTextColorPickerRecyclerView.layoutManager = LinearLayoutManager(this@SocialCropActivity, LinearLayoutManager.HORIZONTAL, false)
        addTextColorPickerRecyclerView.setHasFixedSize(true)
        val colorPickerAdapter = ColorPickerAdapter(this@SocialCropActivity, colorPickerColors!!)
        colorPickerAdapter.setOnColorPickerClickListener(object : ColorPickerAdapter.OnColorPickerClickListener {
            // Picking a colour recolours the typed text at once and records it for the overlay
            // added on Done.
            override fun onColorPickerClickListener(colorCode: Int) {
                addTextEditText!!.setTextColor(colorCode)
                colorCodeTextView = colorCode
            }
        })
        addTextColorPickerRecyclerView.adapter = colorPickerAdapter

        // A blank or literal "null" text skips prefill, leaving the field empty in its default
        // colour.
        if (stringIsNotEmpty(text)) {
            addTextEditText!!.setText(text)
            // With -1 the prefilled text shows in white, yet -1 itself is still what reaches
            // addText unless a colour is picked.
            addTextEditText!!.setTextColor(if (colorCode == -1) resources.getColor(R.color.white) else colorCode)
        }

        val pop = PopupWindow(this@SocialCropActivity)
        pop.contentView = addTextPopupWindowRootView
        pop.width = LinearLayout.LayoutParams.MATCH_PARENT
        pop.height = LinearLayout.LayoutParams.MATCH_PARENT
        // Focusable so the popup's EditText can take keyboard input; SHOW_FORCED then raises the
        // soft keyboard for it.
        pop.isFocusable = true
        pop.setBackgroundDrawable(null)
        pop.showAtLocation(addTextPopupWindowRootView, Gravity.TOP, 0, 0)
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        // Adds the typed text as a new overlay, even when it is empty, then hides the keyboard
        // using the Done view's window token and closes the popup.
        addTextDoneTextView.setOnClickListener {
            addText(addTextEditText!!.text.toString(), colorCodeTextView)
            val pinMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            pinMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
            pop.dismiss()
        }


    }

    /**
     * Saving happens in onFinish, which runs once after 1000 ms; onTick does nothing. Before that
     * the parent container is switched to wrap-content and centred, -1 being RelativeLayout.TRUE
     * for addRule.
     */
    private fun returnBackWithSavedImage() {
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        findViewById<RelativeLayout>(R.id.parent_image_rl)!!.layoutParams = params
        object : CountDownTimer(1000, 500) {
            override fun onFinish() {
                val imageName = "WYA_crop.jpg"
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                // The string returned by saveImage becomes imageUri and is handed to the media
                // scanner as a JPEG file path before onBackPressed delivers it.
                val wyaImage: String = photoEditorSDK!!.saveImage("Wya", imageName)
                imageUri = Uri.parse(wyaImage)
                MediaScannerConnection.scanFile(this@SocialCropActivity, arrayOf(wyaImage),
                        arrayOf("image/jpeg"), null)
                onBackPressed()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }


    private fun setToolbar() {
        findViewById<ToggleButton>(R.id.toggle_mic).visibility = View.GONE
        findViewById<TextView>(R.id.txtToolbarTitle).text = "Image Editor"
    }


    private fun uriToBitmap(selectedFileUri: Uri): Bitmap? {
        var image: Bitmap? = null
        try {
            val parcelFileDescriptor = contentResolver.openFileDescriptor(selectedFileUri, "r")
            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            parcelFileDescriptor.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return image
    }

    /**
     * Reopens the text popup with the field's text only when that text still has a character above
     * a space after trimming both ends.
     */
    fun addAlreadyAddedText() {
        if (addTextEditText != null) {
            // Trim leading and trailing whitespace before checking whether any text is present
            val trimmer: String = addTextEditText!!.text.toString()
            var first = 0
            var last = trimmer.length - 1
            var isFirstCollected = false

            // Example: "  hi " moves first to 2 and last to 3, giving "hi"; an all-blank string
            // pushes first past last and yields an empty sequence, so no popup opens.
            while (first <= last) {
                val currentChar = if (isFirstCollected) trimmer[last] else trimmer[first]
                if (!isFirstCollected) {
                    if (currentChar > ' ')
                        isFirstCollected = true
                    else
                        first++
                } else {
                    if (currentChar > ' ')
                        break
                    else
                        last--
                }
            }
            val result = trimmer.subSequence(first, last + 1)
            if (!TextUtils.isEmpty(result.toString())) openAddTextPopupWindow(addTextEditText!!.text.toString(), colorCodeTextView)
        }

    }

    override fun onAddViewListener(viewType: ViewType?, numberOfAddedViews: Int) {
    }

    override fun onRemoveViewListener(numberOfAddedViews: Int) {
    }

    override fun onStartViewChangeListener(viewType: ViewType?) {
    }

    override fun onStopViewChangeListener(viewType: ViewType?) {
    }

    fun addText(text: String, colorCodeTextView: Int) {
        photoEditorSDK!!.addText(text, colorCodeTextView)
    }

    override fun onEditTextChangeListener(text: String?, colorCode: Int) {
        // Reopens the popup prefilled with the text and colour the SDK reports; text!! throws if
        // it reports null.
        openAddTextPopupWindow(text!!, colorCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the crop request, for success or the CropImage error code; other results
        // are ignored.
        if (resultCode == Activity.RESULT_OK || resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            when (requestCode) {
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    if (resultCode == Activity.RESULT_OK) {
                        // The cropped image is shown and kept in croppedImageUri, while imageUri
                        // keeps the pre-crop value until the editor view is saved.
                        croppedImageUri = result.uri
                        findViewById<ImageView>(R.id.photo_editor_view).setImageURI(croppedImageUri)

                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error = result.error
                        Toaster.shortToast(error.toString())
                    }
                }
            }
        }
    }

    /**
     * Every exit, hardware back included, finishes with RESULT_OK and the current imageUri under
     * the "cropppedImage" key, which the caller must read with this exact spelling.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("cropppedImage", imageUri.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    override fun onClick(v: View?) {
        // v!! throws on a null view; ids are matched against com.norvezo.wya.production.R.
        when (v!!.id) {
            ProductionR.id.button_addText -> {
                openAddTextPopupWindow("", -1)
            }
            ProductionR.id.button_cropImage -> {
                // The crop result comes back through onActivityResult.
                CropImage.activity(imageUri)
                        .setActivityMenuIconColor(ContextCompat.getColor(this, android.R.color.black))
                        .start(this)
            }
            ProductionR.id.txtDone -> {

                // Saving is needed when the image path contains "cache" or a crop was made;
                // otherwise Done returns at once unless the text popup holds non-blank text.
                if (imageUri.toString().contains("cache") || croppedImageUri != null) {

                } else {
                    if (addTextEditText == null) {
                        onBackPressed()
                        return
                    } else {
                        if (TextUtils.isEmpty(addTextEditText!!.text.toString().trim())) {
                            onBackPressed()
                            return
                        }
                    }
                }

                // The image is saved right away when checkPermission returns false; otherwise
                // saving waits for onPermissionGranted with request code 111. result!! throws if
                // utils is null.
                val result: Boolean? = utils?.checkPermission(PermissionUtils.PERMISSION_STORAGE, 111)
                if (!result!!) returnBackWithSavedImage()

            }
            ProductionR.id.imgBack -> {
                onBackPressed()
            }

        }
    }


    override fun onPermissionGranted(requestCode: Int) {
        // Only code 111, the one Done passes, triggers saving.
        if (requestCode == 111) {
            returnBackWithSavedImage()
        }
    }

    /**
     * Treats the literal string "null" and whitespace-only strings as empty.
     */
    fun stringIsNotEmpty(string: String): Boolean {
        return string != "null" && string.trim() != ""
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setToolbar and initView, which look up views in this layout.
        setContentView(R.layout.activity_social_crop)

        setToolbar()
        initView()
    }
}
