package com.norvezo.wya.utils.imagepick;

import java.io.File;

/**
 * Receives the outcome of an image or video pick (Java, so implementers choose the nullability).
 */
public interface OnImagePickedListener {

    void onImagePicked(int requestCode, File file, String qbAttachmentType);

    void onImagePickError(int requestCode, Exception e);

    void onImagePickClosed(int requestCode, String qbAttachmentType);
}
