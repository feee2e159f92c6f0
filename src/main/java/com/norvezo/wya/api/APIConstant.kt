/*
 * Holds the fixed strings the networking layer builds requests from: the base URLs, relative
 * endpoint paths grouped by server section, bare event names and header names. The two URLs are
 * computed properties that read a JVM system property on each access and fall back to the built-in
 * default when it is unset. WYAService reads BASEURL once, when it builds its Retrofit instance,
 * so a property changed later only affects services created afterwards. The path constants have no
 * leading slash, so they resolve under the base URL's path.
 */
package com.norvezo.wya.api

object APIConstant {

    //endpoints
    val BASEURL: String get() = System.getProperty("api.baseurl", "https://api.app-backend.example/api/v2/")
    /**
     * Like BASEURL, this is evaluated on every read, and its default stops at the host root
     * without the api/v2 segment that BASEURL adds.
     */
    val SOCKET_URL: String get() = System.getProperty("api.socketurl", "https://api.app-backend.example/")
    /**
     * Retrofit resolves each relative path against BASEURL, which ends in a slash. For example,
     * "user/login" becomes the base plus user/login under api/v2, whereas a value starting with
     * "/" would replace the whole base path and drop that segment.
     */
    const val LOGIN = "user/login"
    const val VERIFY_PHONE_NUMBER = "user/verifyPhoneNumber"
    const val SIGN_UP = "user/signUp"
    const val GET_PROFILE_PIC_AWS_PRESINGED_URL = "user/profile-pic-aws-presinged-url"
    const val GET_QUICK_BLOX_DETAIL = "user/getQuickBloxDetail"
    const val ON_OFF_NOTIFICATION = "user/onOffNotification"
    const val CHANGE_PASSWORD = "user/changePassword"
    const val FORGET_PASSWORD = "user/forgetPassword"
    const val RESEND_OTP = "user/resendOtp"
    const val GET_ADS = "user/getAds"
    const val UPDATE_PROFILE = "user/updateProfile"
    const val GET_USERS = "user/getUsers"
    const val GET_PROFILE = "user/getProfile"
    const val GET_USER_STATUS = "user/getUserStatus"
    const val GET_BLOCKED_USERS = "user/getBlockedUsers"
    const val GET_ON_BOARDINGS = "user/getOnBoardings"
    const val SEARCH_USERS = "user/searchUser"

    const val SEND_INVITE = "invite/sendInvite"
    const val RESPOND_INVITE = "invite/respondInvite"
    const val GET_INVITES = "invite/getInvites"
    const val GET_INVITE_LOCATION = "invite/getLocation"

    const val GET_FRIENDS = "friend/getFriends"
    const val ADD_FRIEND = "friend/addFriend"
    const val ADD_FRIEND_WITH_EMAIL = "friend/addFriendWithEmailOrPhone"
    const val GET_FRIEND_REQUESTS = "friend/getFriendRequests"
    const val RESPOND_FRIEND_REQUESTS = "friend/respondFriendRequest"
    const val BLOCK_OR_UNBLOCK_FRIEND = "friend/blockOrUnblockFriend"
    const val UN_FRIEND = "friend/unfriend"

    const val GET_FAMILY_MODE = "family/getMyFamilyMode"
    const val UPDATE_MY_FAMILY_MODE = "family/updateMyFamilyMode"
    const val ADD_TO_FAMILY = "family/addToFamily"
    const val RESPOND_FAMILY_REQUEST = "family/respondToFamilyRequest"
    const val REMOVE_FROM_FAMILY = "family/removeFromFamily"
    const val LEFT_FROM_FAMILY = "family/leftFromFamilyOwners"

    const val CREATE_EVENT = "event/addEvent"
    const val EDIT_EVENT = "event/editEvent"
    const val DELETE_EVENT = "event/removeEvent"
    /**
     * The {eventId} segment is a Retrofit path template and has to be filled by a matching path
     * parameter; GET_EVENT_DETAIL below is the same route without the placeholder.
     */
    const val GET_EVENT_DETAILS = "event/getEventDetail/{eventId}"
    const val GET_EVENT_DETAIL = "event/getEventDetail"
    const val GET_EVENT_LIST = "event/getEvents"
    const val GET_EVENT_INVITATIONS = "event/getEventInvitations"
    const val RESPOND_EVENT_REQUESTS = "event/respondEventRequest"
    const val GET_EVENTS_BY_DATE = "event/getEventsByDate"

    const val CREATE_GROUP = "group/createGroup"
    const val EDIT_GROUP = "group/editGroup"
    /**
     * Leaving a group and editing its members reuse the removeGroupMembers and addGroupMembers
     * routes.
     */
    const val LEAVE_GROUP = "group/removeGroupMembers"
    const val EDIT_GROUP_MEMBERS = "group/addGroupMembers"
    const val DELETE_GROUP = "group/deleteGroup"
    const val GET_GROUP_PIC_AWS_PRESINGED_URL = "group/group-pic-aws-presinged-url"
    const val GET_GROUPS = "group/getGroups"
    const val GET_GROUP_DETAILS = "group/getGroupDetail"
    const val UPDATE_DIALOG_ID = "group/updateDialogId"

    const val GET_NOTIFICATIONS = "notification/getNotifications"
    const val DELETE_NOTIFICATIONS = "notification/deleteNotification"

    const val CREATE_POST = "socialMedia/createPost"
    const val DELETE_POST = "socialMedia/deletePost"
    const val ADD_COMMENT = "socialMedia/addComment"
    const val DELETE_COMMENT = "socialMedia/deleteComment"
    const val LIKE_UNLIKE_COMMENT = "socialMedia/likeUnlikeComment"
    const val LIKE_UNLIKE_POST = "socialMedia/likeUnlikePost"
    const val GET_POSTS = "socialMedia/getPosts"
    const val GET_COMMENTS = "socialMedia/getComments"
    const val REPLY_COMMENT = "socialMedia/replyComment"
    const val LIKE_UNLIKE_REPLY = "socialMedia/likeUnlikeRepliedComment"
    const val DELETE_REPLY = "socialMedia/deleteRepliedComment"
    const val REPORT_COMMENT = "socialMedia/reportUnreportComment"
    const val REPORT_REPLY = "socialMedia/reportUnreportRepliedComment"
    const val REPORT_POST = "socialMedia/reportUnreportPost"
    const val SHARE_POST = "socialMedia/sharePost"

    /**
     * These values have no section prefix, unlike every path above; ERROR_GET_LOCATION belongs to
     * the same group even though it lacks the EVENT_ prefix.
     */
    const val EVENT_GET_LOCATION = "getLocation"
    const val EVENT_SUCCESS_GET_LOCATION = "successGetLocation"
    const val ERROR_GET_LOCATION = "errGetLocation"
    const val EVENT_SAVE_LOCATION = "saveLocation"
    const val EVENT_SUCCESS_SAVE_LOCATION = "succesSaveLocation"
    const val EVENT_SEND_LOCATION_TO_FAMILY = "sendLocationToFamilyOwners"
    const val EVENT_CLOSE_INVITES = "closeInvites"
    const val EVENT_RECEIVE_FAMILY_MEMBER_LOCATION = "receiveFamilyMemberLocation"
    const val EVENT_DISCONNECT_SOCKET = "disconnectSocket"
    const val EVENT_LOCATION_REQ_BY_OWNER = "locationRequestedByFamilyOwner"
    const val EVENT_CURRENT_OBSERVERS = "currentObservers"
    const val EVENT_REMOVE_FAMILY_MEMBER = "removeFamilyMember"

    //Parameters name
    const val X_AUTH_TOKEN = "x-auth-token"
    const val ANDROID = "android"


    //Header
    const val TIME_ZONE = "Time-Zone"
}
