/*
 * Declares the app's HTTP contract with its backend as a Retrofit interface, covering sign-in and
 * profile, friends and family, groups, notifications, invites, events and social-media posts.
 * Retrofit generates the implementation: it resolves each relative path against the configured
 * base URL, serialises every @Body object through the registered converter, and writes @Query and
 * @Path arguments into the URL. Every method returns an RxJava 1 Observable, so nothing is sent
 * until something subscribes. The interface holds no state and needs no call order of its own.
 * Several request and response types are shared by more than one endpoint, so for those calls the
 * path string alone decides what the server does.
 */
package com.norvezo.wya.api

import com.norvezo.wya.model.AddFriendsModel
import com.norvezo.wya.model.AddFriendsRequest
import com.norvezo.wya.model.AddGroupMembersModel
import com.norvezo.wya.model.AddGroupMembersRequest
import com.norvezo.wya.model.AddNewFriendModel
import com.norvezo.wya.model.AddNewFriendRequest
import com.norvezo.wya.model.AddToFamilyModel
import com.norvezo.wya.model.AdsModel
import com.norvezo.wya.model.BlockFriendModel
import com.norvezo.wya.model.BlockFriendRequest
import com.norvezo.wya.model.BlockedFriendListModel
import com.norvezo.wya.model.ChangePasswordModel
import com.norvezo.wya.model.ChangePasswordRequest
import com.norvezo.wya.model.ConnectionModel
import com.norvezo.wya.model.CreateEventModel
import com.norvezo.wya.model.CreateEventRequest
import com.norvezo.wya.model.CreateGroupModel
import com.norvezo.wya.model.CreateGroupRequest
import com.norvezo.wya.model.DeleteEventModel
import com.norvezo.wya.model.DeleteEventRequest
import com.norvezo.wya.model.DeleteGroupModel
import com.norvezo.wya.model.DeleteGroupRequest
import com.norvezo.wya.model.DeleteNotificationModel
import com.norvezo.wya.model.DeleteNotificationRequest
import com.norvezo.wya.model.EditGroupModel
import com.norvezo.wya.model.EditGroupRequest
import com.norvezo.wya.model.EventInvitationModel
import com.norvezo.wya.model.EventListModel
import com.norvezo.wya.model.ForgotPasswordModel
import com.norvezo.wya.model.ForgotPasswordRequest
import com.norvezo.wya.model.FriendListModel
import com.norvezo.wya.model.GetFamilyModeResponse
import com.norvezo.wya.model.GetProfileModel
import com.norvezo.wya.model.GetUserStatusModel
import com.norvezo.wya.model.GetUsersModel
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.model.InviteLocationResponse
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.model.LeaveGroupModel
import com.norvezo.wya.model.LeaveGroupRequest
import com.norvezo.wya.model.LeftFromFamilyRequest
import com.norvezo.wya.model.LoginModel
import com.norvezo.wya.model.LoginRequest
import com.norvezo.wya.model.NotificationModel
import com.norvezo.wya.model.OnOffNotificationModel
import com.norvezo.wya.model.OnOffNotificationRequest
import com.norvezo.wya.model.OnboardingModel
import com.norvezo.wya.model.OnboardingRequest
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.model.QuickBloxDetailModel
import com.norvezo.wya.model.ResAddToFamily
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.ResendCodeModel
import com.norvezo.wya.model.RespondEventModel
import com.norvezo.wya.model.RespondEventRequest
import com.norvezo.wya.model.RespondFamilyModel
import com.norvezo.wya.model.RespondFriendModel
import com.norvezo.wya.model.RespondFriendRequest
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.RespondInviteRequest
import com.norvezo.wya.model.SendInviteModel
import com.norvezo.wya.model.SendInviteRequest
import com.norvezo.wya.model.SignUpModel
import com.norvezo.wya.model.SignUpRequest
import com.norvezo.wya.model.UnFriendModel
import com.norvezo.wya.model.UnFriendRequest
import com.norvezo.wya.model.UpdateDialogIdModel
import com.norvezo.wya.model.UpdateDialogIdRequest
import com.norvezo.wya.model.UpdateFamilyModeRequest
import com.norvezo.wya.model.UpdateProfileModel
import com.norvezo.wya.model.UpdateProfileRequest
import com.norvezo.wya.model.VerifyModel
import com.norvezo.wya.model.VerifyRequest
import com.norvezo.wya.model.ViewEventModel
import com.norvezo.wya.model.socialmedia.AddCommentRequest
import com.norvezo.wya.model.socialmedia.CommentListResponse
import com.norvezo.wya.model.socialmedia.CreatePostResponse
import com.norvezo.wya.model.socialmedia.DeleteCommentRequest
import com.norvezo.wya.model.socialmedia.DeletePostRequest
import com.norvezo.wya.model.socialmedia.DeleteReplyRequest
import com.norvezo.wya.model.socialmedia.GetPostResponse
import com.norvezo.wya.model.socialmedia.LikePostModel
import com.norvezo.wya.model.socialmedia.LikeUnlikeCommentRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeCommentResponse
import com.norvezo.wya.model.socialmedia.LikeUnlikePostRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeReplyRequest
import com.norvezo.wya.model.socialmedia.ReplyCommentRequest
import com.norvezo.wya.model.socialmedia.ReportRequest
import com.norvezo.wya.model.socialmedia.SharePostRequest
import com.norvezo.wya.model.socialmedia.SharePostResponse
import com.norvezo.wya.model.socket.ReplyCommentResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

/**
 * The Retrofit builder needs a call adapter that can produce rx.Observable, otherwise these return
 * types cannot be adapted and the methods cannot be used; with Retrofit's RxJava adapter, each
 * subscription issues its own HTTP request.
 */
interface WyaAPI {

// User Authentication

    @POST("user/login")
    fun signIn(@Body loginRequest: LoginRequest): Observable<LoginModel>

    /**
     * The body is typed SignUpRequest even though the parameter is named loginRequest; Retrofit
     * looks only at the annotation and the type, so the parameter name has no effect on what is
     * sent.
     */
    @POST("user/signUp")
    fun signUp(@Body loginRequest: SignUpRequest): Observable<SignUpModel>

    /**
     * The Kotlin name is forgotPassword but the literal path is user/forgetPassword; anyone
     * searching for this endpoint on the server side must use the path string.
     */
    @POST("user/forgetPassword")
    fun forgotPassword(@Body forgotPasswordRequest: ForgotPasswordRequest): Observable<ForgotPasswordModel>

    @POST("user/changePassword")
    fun changePassword(@Body changePasswordRequest: ChangePasswordRequest): Observable<ChangePasswordModel>

    /**
     * Although it is named like a fetch, this is a POST, so the OnboardingRequest travels in the
     * request body rather than in the query string.
     */
    @POST("user/getOnBoardings")
    fun getOnBoardings(@Body onboardingRequest: OnboardingRequest): Observable<OnboardingModel>
//Profile
    @GET("user/getProfile")
    fun getProfile(@Query("_id") _id: String): Observable<GetProfileModel>

    @POST("user/updateProfile")
    fun updateProfile(@Body updateProfileRequest: UpdateProfileRequest): Observable<UpdateProfileModel>

    @GET("user/getQuickBloxDetail")
    fun getQuickBloxDetail(): Observable<QuickBloxDetailModel>

    /**
     * Retrofit uses the path text exactly as written, so renaming the Kotlin method is harmless,
     * but editing the string changes which endpoint is called.
     */
    @GET("user/profile-pic-aws-presinged-url")
    fun getProfilePicAWSPresingedURL(): Observable<PreSignedURLModel>

    /**
     * Returns the same PreSignedURLModel as the profile-picture variant, so callers can parse
     * group and profile upload URLs the same way.
     */
    @GET("group/group-pic-aws-presinged-url")
    fun getGroupPicAWSPresingedURL(): Observable<PreSignedURLModel>

    @POST("user/verifyPhoneNumber")
    fun verifyPhoneNumber(@Body verifyRequest: VerifyRequest): Observable<VerifyModel>

    /**
     * Sends a POST with no body and no parameters.
     */
    @POST("user/resendOtp")
    fun resendOTP(): Observable<ResendCodeModel>

    /**
     * The qbId value is non-null and goes into the query string, URL-encoded by Retrofit.
     */
    @GET("user/getUserStatus")
    fun getUserStatus(@Query("qbId") qbId: String): Observable<GetUserStatusModel>

//friends
    @GET("friend/getFriends")
    fun getFriends(@Query("q") q: String?, @Query("page") page: Int): Observable<FriendListModel>

    /**
     * Calls friend/getFriendRequests despite the method name; page is a non-null Int, so it is
     * always sent, for example page=1.
     */
    @GET("friend/getFriendRequests")
    fun getConnections(@Query("page") page: Int): Observable<ConnectionModel>

    /**
     * Shares the AddToFamilyModel body and ResAddToFamily response with removeFromFamily, so the
     * path is the only thing that separates adding from removing.
     */
    @POST("family/addToFamily")
    fun addToFamily(@Body addToFamilyModel: AddToFamilyModel): Observable<ResAddToFamily>

    /**
     * Sends the same body type as addToFamily, to a different path.
     */
    @POST("family/removeFromFamily")
    fun removeFromFamily(@Body addToFamilyModel: AddToFamilyModel): Observable<ResAddToFamily>

    /**
     * Takes a LeftFromFamilyRequest, not an AddToFamilyModel, even though the parameter carries
     * that name; the reply is parsed as ResOnlyMessage.
     */
    @POST("family/leftFromFamilyOwners")
    fun leftFromFamily(@Body addToFamilyModel: LeftFromFamilyRequest): Observable<ResOnlyMessage>

    @GET("family/getMyFamilyMode")
    fun getMyFamilyMode(): Observable<GetFamilyModeResponse>

    @POST("family/respondToFamilyRequest")
    fun respondToFamilyRequest(@Body respondFamilyModel: RespondFamilyModel): Observable<ResOnlyMessage>

    /**
     * Returns GetFamilyModeResponse, the same type as getMyFamilyMode, so one parsing path serves
     * both reading and updating the mode.
     */
    @POST("family/updateMyFamilyMode")
    fun updateMyFamilyMode(@Body updateFamilyModeRequest: UpdateFamilyModeRequest): Observable<GetFamilyModeResponse>


    @POST("friend/addFriend")
    fun addFriend(@Body addFriendsRequest: AddFriendsRequest): Observable<AddFriendsModel>

    @POST("friend/respondFriendRequest")
    fun respondToFriend(@Body resFriendRequest: RespondFriendRequest): Observable<RespondFriendModel>

    /**
     * The path blockOrUnblockFriend names both actions; this one method serves both, and only the
     * BlockFriendRequest contents differ between them.
     */
    @POST("friend/blockOrUnblockFriend")
    fun blockFriend(@Body blockFriendRequest: BlockFriendRequest): Observable<BlockFriendModel>

    @POST("friend/addFriendWithEmailOrPhone")
    fun addFriendWithEmailOrPhone(@Body addNewRequest: AddNewFriendRequest): Observable<AddNewFriendModel>

    @GET("user/getBlockedUsers")
    fun getBlockedUsers(): Observable<BlockedFriendListModel>


    @GET("user/getUsers")
    fun getUsers(): Observable<GetUsersModel>

    @POST("friend/unfriend")
    fun unFriend(@Body unFriendRequest: UnFriendRequest): Observable<UnFriendModel>

    /**
     * Retrofit leaves out query parameters whose value is null. For example, searchUser(null, "2")
     * requests user/searchUser?page=2 with no q parameter.
     */
    @GET("user/searchUser")
    fun searchUser(@Query("q") q: String?, @Query("page") page: String?): Observable<GetUsersModel>

    /**
     * Sits under the group/ path even though it appears among the friend calls.
     */
    @POST("group/updateDialogId")
    fun updateDialogId(@Body updateDialogIdRequest: UpdateDialogIdRequest): Observable<UpdateDialogIdModel>

    @POST("user/onOffNotification")
    fun onOffNotification(@Body onOffNotificationRequest: OnOffNotificationRequest): Observable<OnOffNotificationModel>
//group
    @GET("group/getGroups")
    fun getGroups(@Query("q") q: String?, @Query("page") page: Int): Observable<GroupListModel>

    /**
     * The query key is lower-case groupid; the server reads the key exactly as written here.
     */
    @GET("group/getGroupDetail")
    fun getGroupDetail(@Query("groupid") groupid: String): Observable<GroupDetailModel>

    @POST("group/createGroup")
    fun createGroup(@Body createGroupRequest: CreateGroupRequest): Observable<CreateGroupModel>

    @POST("group/editGroup")
    fun editGroup(@Body editGroupRequest: EditGroupRequest): Observable<EditGroupModel>

    /**
     * The method is named editGroupMembers, but it always posts to group/addGroupMembers.
     */
    @POST("group/addGroupMembers")
    fun editGroupMembers(@Body addGroupMembersRequest: AddGroupMembersRequest): Observable<AddGroupMembersModel>

    /**
     * Posts to group/removeGroupMembers with a LeaveGroupRequest; no separate leave endpoint is
     * declared here.
     */
    @POST("group/removeGroupMembers")
    fun leaveGroup(@Body leaveGroupRequest: LeaveGroupRequest): Observable<LeaveGroupModel>

    @POST("group/deleteGroup")
    fun deleteGroup(@Body deleteGroupRequest: DeleteGroupRequest): Observable<DeleteGroupModel>

    //notification
    @GET("notification/getNotifications")
    fun getNotifications(@Query("page") page: String): Observable<NotificationModel>

    @POST("notification/deleteNotification")
    fun deleteNotification(@Body deleteNotificationRequest: DeleteNotificationRequest): Observable<DeleteNotificationModel>


    @GET("user/getAds")
    fun getAds(): Observable<AdsModel>

    @GET("invite/getInvites")
    fun getInvites(): Observable<InvitesModel>

    @POST("invite/sendInvite")
    fun sendInvite(@Body sendInviteRequest: SendInviteRequest): Observable<SendInviteModel>

    @POST("invite/respondInvite")
    fun respondInvite(@Body respondInviteRequest: RespondInviteRequest): Observable<RespondInviteModel>

    @GET("invite/getLocation")
    fun getInviteLocation(): Observable<InviteLocationResponse>

    /**
     * All three arguments are nullable, and each null one is dropped from the URL. For example,
     * passing null for todate sends only fromdate and page.
     */
    @GET("event/getEventsByDate")
    fun getEventListCalendar(@Query("fromdate") fromdate: String?, @Query("todate") todate: String?, @Query("page") page: String?): Observable<EventListModel>


    /**
     * Both page and limit are nullable Strings and are omitted when null; when present they go
     * into the URL as given.
     */
    @GET("event/getEvents")
    fun getEventList(@Query("page") page: String?, @Query("limit") limit: String?): Observable<EventListModel>

    //create Event
    @POST("event/addEvent")
    fun addEvent(@Body createEventRequest: CreateEventRequest): Observable<CreateEventModel>

    /**
     * The eventId fills the {eventId} segment of the path, URL-encoded. Retrofit rejects a null
     * value with an IllegalArgumentException instead of sending the request.
     */
    @GET("event/getEventDetail/{eventId}")
    fun getEventDetails(@Path("eventId") eventId: String?): Observable<ViewEventModel>

    /**
     * page may be null and is then omitted, but limit is a non-null Int and is always present. For
     * example, getEventInvitations(null, 10) requests ?limit=10.
     */
    @GET("event/getEventInvitations")
    fun getEventInvitations(@Query("page") page: Int?, @Query("limit") limit: Int): Observable<EventInvitationModel>

    //Social Post
    @POST("socialMedia/deletePost")
    fun deleteSocialPost(@Body deletePostRequest: DeletePostRequest): Observable<GetFamilyModeResponse>

    @GET("socialMedia/getPosts")
    fun getSocialPosts(@Query("page") page: Int): Observable<GetPostResponse>

    @Multipart
    @POST("socialMedia/createPost")
    fun createPost(@Part document: MultipartBody.Part, @Part("description") desc: RequestBody): Observable<CreatePostResponse>

    /**
     * A single endpoint covers both liking and unliking a post; the request body says which action
     * applies.
     */
    @POST("socialMedia/likeUnlikePost")
    fun likeUnlikePost(@Body likeUnlikePostRequest: LikeUnlikePostRequest): Observable<LikePostModel>

    /**
     * postId is non-null, so the comment page is always fetched for one specific post.
     */
    @GET("socialMedia/getComments")
    fun getCommentList(@Query("postId") postId: String, @Query("page") page: Int): Observable<CommentListResponse>

    @POST("socialMedia/addComment")
    fun addComment(@Body addCommentRequest: AddCommentRequest): Observable<ResOnlyMessage>

    @POST("socialMedia/deleteComment")
    fun deleteComment(@Body deleteCommentRequest: DeleteCommentRequest): Observable<ResOnlyMessage>

    /**
     * The response type comes from the socket model package, so changing that class also changes
     * how this HTTP reply is parsed.
     */
    @POST("socialMedia/replyComment")
    fun replyComment(@Body replyCommentRequest: ReplyCommentRequest): Observable<ReplyCommentResponse>

    @POST("socialMedia/deleteRepliedComment")
    fun deleteReply(@Body deleteReplyRequest: DeleteReplyRequest): Observable<ResOnlyMessage>

    @POST("socialMedia/likeUnlikeComment")
    fun likeUnlikeComment(@Body likeUnlikeCommentRequest: LikeUnlikeCommentRequest): Observable<LikeUnlikeCommentResponse>

    /**
     * Shares LikeUnlikeCommentResponse with likeUnlikeComment, so reply likes and comment likes
     * return the same shape.
     */
    @POST("socialMedia/likeUnlikeRepliedComment")
    fun likeUnlikeReply(@Body likeUnlikeReplyRequest: LikeUnlikeReplyRequest): Observable<LikeUnlikeCommentResponse>

    @POST("socialMedia/sharePost")
    fun sharePost(@Body sharePostRequest: SharePostRequest): Observable<SharePostResponse>

    /**
     * reportPost, reportComment and reportReply all send the same ReportRequest type; only the
     * path chooses whether a post, a comment or a reply is targeted.
     */
    @POST("socialMedia/reportUnreportPost")
    fun reportPost(@Body reportRequest: ReportRequest): Observable<ResOnlyMessage>

    @POST("socialMedia/reportUnreportComment")
    fun reportComment(@Body reportRequest: ReportRequest): Observable<ResOnlyMessage>

    @POST("socialMedia/reportUnreportRepliedComment")
    fun reportReply(@Body reportRequest: ReportRequest): Observable<ResOnlyMessage>

    /**
     * Uses the same CreateEventRequest and CreateEventModel as addEvent; only the path decides
     * whether an event is created or edited.
     */
    @POST("event/editEvent")
    fun editEvent(@Body createEventRequest: CreateEventRequest): Observable<CreateEventModel>

    @POST("event/respondEventRequest")
    fun respondEventRequest(@Body respondEventRequest: RespondEventRequest): Observable<RespondEventModel>

    /**
     * The method is named deleteEvent, but it always posts to event/removeEvent.
     */
    @POST("event/removeEvent")
    fun deleteEvent(@Body deleteEventRequest: DeleteEventRequest): Observable<DeleteEventModel>

}
