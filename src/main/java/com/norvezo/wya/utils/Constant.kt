/*
 * Collects app-wide keys and codes: intent extras, notification, chat and ad type strings, request
 * codes, mode and status values, temp file names and a few sizes. Most members are const, so
 * callers get their values inlined. The non-const vals, including two sizes read through
 * ResourceUtils, are set when the object is initialized. That happens on first access to a
 * non-const member or to getDimen.
 */
package com.norvezo.wya.utils

import android.content.Context

import com.norvezo.wya.R

object Constant {
    /**
     * Holds a dimension resource id, not a pixel size. Pass it through getDimen to get pixels.
     */
    const val MAP_PADDING = R.dimen._80sdp
    val SAMPLE_CONFIG_FILE_NAME: String = "sample_config.json"

    const val IS_DEVELOPMENT = false
    const val DEBUG = false
    const val DEBUG_USERAME = ""
    const val DEBUG_PASSWORD = ""
    const val TYPE_INVITE_MAP = 1
    const val TYPE_INVITE_ADS = 2
    const val NOTIFICATION_TYPE = "notificationType"
    const val KEY_ERROR = "error"
    const val KEY_MESSAGE = "message"
    const val ADS_TYPE_TEXT = "Text"
    const val ADS_TYPE_IMAGE = "Image"
    const val ADS_TYPE_VIDEO = "Video"
    const val CHAT_TYPE = "chatType"
    const val CHAT = "chat"
    const val GROUP = "group"
    const val MAX_OPPONENTS_COUNT = 6
    const val EXTRA_QB_DIALOG = "qb_dialog"
    const val EXTRA_QB_USER = "qb_user"
    const val EXTRA_QB_USERS = "qb_user_list"
    const val EXTRA_DIALOG_ID = "dialogId"
    const val ACCEPT_FRIEND = "acceptFriend"
    const val ACCEPT_INVITE = "acceptInvite"
    const val ADD_FRIEND = "addFriend"
    const val UN_FRIEND = "unfriend"
    const val QUICK_BLOX_PUSH_REGISTRATION_ID = "registrationID"
    const val CURRENTLY_USER_CHAT_WITH = "currently_user_chat_with"
    const val EXTRA_IS_INCOMING_CALL = "conversation_reason"
    const val QB_USER_LOGIN = "qbLogin"
    const val QB_USER_ID = "qbId"
    /**
     * Two separate codes let one permission-result handler tell the two requesting paths apart.
     */
    const val PERMISSIONS_REQUEST_RECORD_AUDIO_FROM_VIDEO = 100
    const val PERMISSIONS_REQUEST_RECORD_AUDIO_FROM_AUDIO = 101
    const val EXTRA_IS_STARTED_FOR_CALL = "isRunForCall"
    const val INCOMING_VIDEO_CALLER_NAME = "incomingVideoCaller"
    const val IS_PHONE_VERIFIED = "is_phone_verified"
    const val REQUEST_CODE_ASK_PERMISSIONS = 111
    const val EXTRA_URL = "extra_url"
    const val EXTRA_VIDEO_URI = "video_uri"
    const val CALL_ACTIVITY_CLOSE_WIFI_DISABLED = 1001
    const val WIFI_DISABLED = "wifi_disabled"
    val userPassword: String = "USER_PASSWORD_PLACEHOLDER"

    const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    const val EXTRA_COMMAND_TO_SERVICE = "command_for_service"
    /**
     * 0 marks the absence of a command, so real commands use 1 and 2.
     */
    const val COMMAND_NOT_FOUND = 0
    const val COMMAND_LOGIN = 1
    const val COMMAND_LOGOUT = 2
    const val EXTRA_LOGIN_RESULT = "login_result"
    const val EXTRA_LOGIN_ERROR_MESSAGE = "login_error_message"
    const val EXTRA_PENDING_INTENT = "pending_Intent"
    const val EXTRA_LOGIN_RESULT_CODE = 1002
    const val EXTRA_ORIGINAL = "EXTRA_ORIGINAL"
    const val EXTRA_CROP_RECT = "EXTRA_CROP_RECT"
    const val EXTRA_SCREENSHOT_BYTEARRAY = "screenshot_byte_array"

    const val VIDEO_SEEK_POSITION = 0
    const val ACCEPTFAMILY = "acceptFamily"
    const val ADDFAMILY = "addFamily"
    const val COUNTRY_CODE = "country_code"
    /**
     * Also holds 1, the same as REQUEST_CODE_GALLERY_IMAGE and TYPE_INVITE_MAP. A screen that
     * receives results for more than one of these cannot tell them apart by code alone.
     */
    const val REQUEST_CHECK_SETTINGS = 1
    const val CURRENT_FRAGMENT = "current_fragment"

    const val IS_ADMIN = "isAdmin"
    const val KEY_IS_DELETE_OPEN = "isEventDelete"
    /**
     * A three-state mode where -1 means not added. A test for "on" must compare with
     * FAMILY_MODE_ON rather than check for non-zero, since -1 is also non-zero.
     */
    const val FAMILY_MODE_NOT_ADDED = -1
    const val FAMILY_MODE_OFF = 0
    const val FAMILY_MODE_ON = 1

    const val REQUEST_CODE_ATTACHMENT = 721

    /**
     * The picker and camera codes take 1 to 4, so value 1 overlaps REQUEST_CHECK_SETTINGS.
     */
    const val REQUEST_CODE_GALLERY_IMAGE = 1
    const val REQUEST_CODE_GALLERY_VIDEO = 2
    const val REQUEST_CODE_CAMERA_IMAGE = 3
    const val REQUEST_CODE_CAMERA_VIDEO = 4
    const val REQUEST_CODE_INVITE_DETAIL_EXPIRED_OBSERVEE = 102
    const val SEND_INVITE = "sendInvite"
    const val EVENT = "event"
    const val ADD_REMOVE_MESSAGE = "notification_type"
    const val VIDEO = "video"
    const val EVENT_TYPE_MULTIPLE = "multiple"
    /**
     * Statuses run in order: none, request sent, family. Unlike the FAMILY_MODE values, this scale
     * has no negative value.
     */
    object FAMILY_STATUS {
        const val NOT_FAMILY = 0
        const val FAMILY_REQ_SENT = 1
        const val IS_FAMILY = 2
    }

    /**
     * Resolves a dimension resource id, such as MAP_PADDING, to pixels using the given context's
     * display metrics. getDimension throws Resources.NotFoundException for an id that is not a
     * known dimension.
     */
    fun getDimen(context: Context, dimen: Int): Float {
        return context.getResources().getDimension(dimen)
    }

    /**
     * Both sizes are computed once at object initialization and are not recomputed later.
     */
    val PREFERRED_IMAGE_SIZE_PREVIEW = ResourceUtils.getDimen(R.dimen.chat_attachment_preview_size)
    val PREFERRED_IMAGE_SIZE_FULL = ResourceUtils.dpToPx(320)
    const val TEMP_IMAGE_FILE_NAME = "attachment_image"
    const val TEMP_PHOTO_FILE_NAME = "profile_pic"
    const val TEMP_VIDEO_FILE_NAME = "attachment_video"
    const val PROPERTY_SAVE_TO_HISTORY = "save_to_history"
}
