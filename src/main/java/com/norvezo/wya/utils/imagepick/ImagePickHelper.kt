package com.norvezo.wya.utils.imagepick

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.utils.imagepick.fragment.ImageSourcePickDialogFragment

/**
 * Starts a pick of an image or a video ("image"/"video") from the camera or the gallery; the
 * activity, an OnImagePickedListener, gets the file.
 */
class ImagePickHelper {

    fun pickAnImage(activity: FragmentActivity, requestCode: Int, attachmentType: String): ImageSourcePickDialogFragment {
        return ImageSourcePickDialogFragment.show(activity, requestCode, attachmentType)
    }
}
