/*
 * Declares the server endpoints as Retrofit calls. Every method posts a multipart form whose parts
 * carry the given RequestBody values under the named keys, to a path relative to the Retrofit base
 * URL. Each returns an unexecuted Call that the caller runs with execute or enqueue. The declared
 * result type picks the Gson model the body is parsed into, while methods returning ResponseBody
 * hand back the raw body unparsed.
 */
package com.pelvenix.bee.interfaces

import com.pelvenix.bee.model.ApplicationStatusAPIResult
import com.pelvenix.bee.model.ChatListMessageAPIResult
import com.pelvenix.bee.model.ChatUsersAPIResult
import com.pelvenix.bee.model.CommonAPIDetails
import com.pelvenix.bee.model.LoginDetails
import com.pelvenix.bee.model.MessageDetails
import com.pelvenix.bee.model.NotificationDetails
import com.pelvenix.bee.model.PaymentDetails
import com.pelvenix.bee.model.PlanDetails
import com.pelvenix.bee.model.PriorityDetails
import com.pelvenix.bee.model.SentItemDetails
import com.pelvenix.bee.model.UserProfileDetails

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Interface to call API
 */
interface APIInterface {

    /*Get app version*/
    @Multipart
    @POST("getAppVersion")
    fun getCurrentVersion(@Part("cc_id") cc_id: RequestBody): Call<CommonAPIDetails>

    /*Register the device*/
    @Multipart
    @POST("register_device")
    fun registerDevice(
        @Part("user_id") user_id: RequestBody,
        @Part("device_id") device_id: RequestBody
    ): Call<CommonAPIDetails>

    /*Un-Register the device*/
    @Multipart
    @POST("unregister_device")
    fun unRegisterDevice(
        @Part("device_id") device_id: RequestBody
    ): Call<CommonAPIDetails>

    /*Login api*/
    @Multipart
    @POST("home_login")
    fun getLogin(
        @Part("username") username: RequestBody,
        @Part("password") password: RequestBody,
        @Part("cc_id") cc_id: RequestBody
    ): Call<LoginDetails>

    /*Forgot password api*/
    @Multipart
    @POST("get_forgot_password")
    fun forgotPassword(
        @Part("username") email: RequestBody,
        @Part("cc_id") cc_id: RequestBody
    ): Call<CommonAPIDetails>

    /**
     * Fetches the user's message count, parsed into the shared CommonAPIDetails model rather than
     * a dedicated type.
     */
    @Multipart
    @POST("get_message_count")
    fun getMessageCount(@Part("user_id") user_id: RequestBody): Call<CommonAPIDetails>

    /**
     * Lists the user's inbox; the body must be a top-level JSON array, and each element is parsed
     * into MessageDetails.
     */
    @Multipart
    @POST("user_inbox")
    fun getMessage(
        @Part("user_id") user_id: RequestBody
    ): Call<ArrayList<MessageDetails>>

    /**
     * Lists the messages the user has sent, parsed from a JSON array into SentItemDetails entries.
     */
    @Multipart
    @POST("sent_items")
    fun sentItems(
        @Part("user_id") user_id: RequestBody
    ): Call<ArrayList<SentItemDetails>>

    /**
     * Targets one message by its id; the response is returned raw, so the caller must read and
     * close the ResponseBody.
     */
    @Multipart
    @POST("read_status")
    fun setReadStatus(
        @Part("message_id") message_id: RequestBody
    ): Call<ResponseBody>

    /**
     * The profile comes back as a JSON array of UserProfileDetails, so callers read it from a list
     * rather than a single object.
     */
    @Multipart
    @POST("getUserProfile")
    fun getUserProfile(
        @Part("user_id") user_id: RequestBody
    ): Call<ArrayList<UserProfileDetails>>

    /**
     * Sends user_id and m_id as separate parts and parses the returned array into PaymentDetails
     * entries.
     */
    @Multipart
    @POST("payment")
    fun getPaymentDetails(
        @Part("user_id") user_id: RequestBody,
        @Part("m_id") m_id: RequestBody
    ): Call<ArrayList<PaymentDetails>>

    /**
     * Takes the same user_id and m_id pair as getPaymentDetails, posts it to priorityStatus and
     * parses the result into PriorityDetails entries.
     */
    @Multipart
    @POST("priorityStatus")
    fun getPriority(
        @Part("user_id") user_id: RequestBody,
        @Part("m_id") m_id: RequestBody
    ): Call<ArrayList<PriorityDetails>>

    /**
     * Lists the user's plans, parsing each array element into PlanDetails.
     */
    @Multipart
    @POST("getUserPlans")
    fun getPlan(
        @Part("user_id") user_id: RequestBody
    ): Call<ArrayList<PlanDetails>>

    /**
     * Sends subject and message parts alongside user_id to compose_message, unlike sendChatMessage
     * on the chat endpoints; the raw response is returned unparsed.
     */
    @Multipart
    @POST("compose_message")
    fun sendMessage(
        @Part("user_id") user_id: RequestBody,
        @Part("subject") subject: RequestBody,
        @Part("message") message: RequestBody
    ): Call<ResponseBody>

    /**
     * Lists the user's notifications, parsing each array element into NotificationDetails.
     */
    @Multipart
    @POST("get_notifications")
    fun getNotifications(
        @Part("user_id") user_id: RequestBody
    ): Call<ArrayList<NotificationDetails>>

    /**
     * Sends only user_id, unlike updateSingleNotification, which also names one notification by
     * n_id; the raw body is returned.
     */
    @Multipart
    @POST("update_all_notification")
    fun updateAllNotification(
        @Part("user_id") user_id: RequestBody
    ): Call<ResponseBody>

    /**
     * Names one notification by n_id for the given user; the raw body is returned.
     */
    @Multipart
    @POST("update_single_notification")
    fun updateSingleNotification(
        @Part("user_id") user_id: RequestBody,
        @Part("n_id") n_id: RequestBody
    ): Call<ResponseBody>

    /**
     * Fetches the notification count, parsed into the shared CommonAPIDetails model.
     */
    @Multipart
    @POST("get_notification_count")
    fun getNotificationCount(
        @Part("user_id") user_id: RequestBody
    ): Call<CommonAPIDetails>

    /**
     * Posts to coursesAPI but parses the reply into ApplicationStatusAPIResult, whose data list
     * holds ApplicationStatusDetails rows.
     */
    @Multipart
    @POST("coursesAPI")
    fun getCourses(
        @Part("user_id") user_id: RequestBody
    ): Call<ApplicationStatusAPIResult>

    /*Get chat users list*/
    @Multipart
    @POST("getChatUsers")
    fun getChatUsers(
        @Part("user_id") user_id: RequestBody
    ): Call<ChatUsersAPIResult>

    /*Get chat list*/
    @Multipart
    @POST("listMessages")
    fun getChatList(
        @Part("user_id") user_id: RequestBody,
        @Part("id") id: RequestBody,
        @Part("l") limit: RequestBody
    ): Call<ChatListMessageAPIResult>

    /*Load more messages*/
    @Multipart
    @POST("loadMessages")
    fun loadChatList(
        @Part("user_id") user_id: RequestBody,
        @Part("id") id: RequestBody,
        @Part("l") limit: RequestBody,
        @Part("f") firstMsgId: RequestBody
    ): Call<ChatListMessageAPIResult>

    /*Get messages after the last message id*/
    @Multipart
    @POST("listMessagesLastId")
    fun getChatsBg(
        @Part("user_id") user_id: RequestBody,
        @Part("id") id: RequestBody,
        @Part("last") last_msg_id: RequestBody
    ): Call<ChatListMessageAPIResult>

    /*Send message*/
    @Multipart
    @POST("sendMessage")
    fun sendChatMessage(
        @Part("user_id") user_id: RequestBody,
        @Part("id") id: RequestBody,
        @Part("msg") message: RequestBody
    ): Call<CommonAPIDetails>
}
