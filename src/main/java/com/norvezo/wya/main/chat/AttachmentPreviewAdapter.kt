/*
 * Backs the list of pending chat attachments: add starts an upload for each file at once and then
 * tracks which uploads have finished. files keeps the display order, and uploadedAttachments maps
 * each finished file to its server attachment. getView hides a row's progress bar only once that
 * file is in the map. The delete button, remove(attachment) and a failed upload all drop the file
 * from both collections and report the new count to countChangedListener.
 */
package com.norvezo.wya.main.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.norvezo.wya.R
import com.norvezo.wya.utils.chat.ChatHelper
import com.quickblox.chat.model.QBAttachment
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.QBProgressCallback
import com.quickblox.core.exception.QBResponseException
import java.io.File

/**
 * The files waiting to be sent in the chat: each is uploaded as soon as it is added and shows a
 * progress bar until its attachment is ready.
 */
class AttachmentPreviewAdapter(private val context: Context,
                               private val countChangedListener: OnAttachmentCountChangedListener,
                               private val uploadErrorListener: OnAttachmentUploadErrorListener) : BaseAdapter() {

    interface OnAttachmentCountChangedListener {
        fun onAttachmentCountChanged(count: Int)
    }

    interface OnAttachmentUploadErrorListener {
        fun onAttachmentUploadError(e: QBResponseException)
    }

    private val files = ArrayList<File>()
    /**
     * Insertion-ordered, so getUploadedAttachments lists attachments in the order their uploads
     * finished, not the order the files were added.
     */
    private val uploadedAttachments = LinkedHashMap<File, QBAttachment>()
    /**
     * Read only when add starts an upload, so setAttachmentType changes only files added after the
     * call.
     */
    private var attachmentType = "image"

    fun setAttachmentType(attachmentType: String) {
        this.attachmentType = attachmentType
    }

    fun add(file: File) {
        files.add(file)
        // Listeners get the new count, and the row shows its progress bar, before the upload
        // begins.
        onFilesChanged()
        ChatHelper.loadFileAsAttachment(file, attachmentType, object : QBEntityCallback<QBAttachment> {
            override fun onSuccess(attachment: QBAttachment, bundle: Bundle) {
                // A file removed while it was uploading is no longer in files, so its late result
                // is dropped instead of being put back.
                if (files.contains(file)) {
                    uploadedAttachments[file] = attachment
                    notifyDataSetChanged()
                }
            }

            override fun onError(e: QBResponseException) {
                // A failed upload removes the row and updates the count before the error listener
                // hears about it.
                remove(file)
                uploadErrorListener.onAttachmentUploadError(e)
            }
        }, QBProgressCallback { })
    }

    fun remove(attachment: QBAttachment) {
        // Matches by identity, so the caller must pass an object taken from
        // getUploadedAttachments; an attachment it does not know changes nothing.
        val file = uploadedAttachments.entries.firstOrNull { it.value === attachment }?.key ?: return
        remove(file)
    }

    /**
     * Returns a new list, so later adds and removes do not change a list the caller already holds.
     */
    fun getUploadedAttachments(): Collection<QBAttachment>? = ArrayList(uploadedAttachments.values)

    override fun getCount(): Int = files.size

    override fun getItem(position: Int): File = files[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows are rebound in full: the image, the progress bar and the delete listener
        // are all set for the current file.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_attachment_preview, parent, false)
        val file = files[position]
        Glide.with(context).load(file).into(view.findViewById<ImageView>(R.id.ivAttachmentPreview))
        view.findViewById<ProgressBar>(R.id.pbAttachmentPreview).visibility =
                if (uploadedAttachments.containsKey(file)) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.ivAttachmentPreviewDelete).setOnClickListener { remove(file) }
        return view
    }

    private fun remove(file: File) {
        files.remove(file)
        uploadedAttachments.remove(file)
        onFilesChanged()
    }

    private fun onFilesChanged() {
        notifyDataSetChanged()
        countChangedListener.onAttachmentCountChanged(files.size)
    }
}
