/*
 * Declares the Retrofit endpoints under the relative path partner/, so each one resolves against
 * the Retrofit base URL. Every method takes a String map and returns an unexecuted
 * Call<JsonObject> that the caller must execute or enqueue. Three encodings appear. @POST with
 * @Body hands the map to the configured converter. @GET with @QueryMap puts every entry in the URL
 * query string. @FormUrlEncoded @POST with @FieldMap sends heartbeat, logout and cancelAccount as
 * form fields.
 */
package com.ralsanex.paysdk.internal.net

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** 合作方服务端接口。 */
interface PartnerApi {

    /**
     * The whole map becomes the request body through the converter, not form fields.
     */
    @POST("partner/send_sms_code")
    fun sendSmsCode(@Body fields: Map<String, String>): Call<JsonObject>

    @POST("partner/login")
    fun login(@Body fields: Map<String, String>): Call<JsonObject>

    @POST("partner/order")
    fun createOrder(@Body fields: Map<String, String>): Call<JsonObject>

    /**
     * GET: every map entry, including any token, appears in the URL.
     */
    @GET("partner/productList")
    fun productList(@QueryMap fields: Map<String, String>): Call<JsonObject>

    @GET("partner/order/query")
    fun queryOrder(@QueryMap fields: Map<String, String>): Call<JsonObject>

    /**
     * Paging values go in the query map like every other field.
     */
    @GET("partner/order/list")
    fun orderList(@QueryMap fields: Map<String, String>): Call<JsonObject>

    @POST("partner/pay")
    fun pay(@Body fields: Map<String, String>): Call<JsonObject>

    @POST("partner/realname")
    fun realname(@Body fields: Map<String, String>): Call<JsonObject>

    /**
     * The realname status query goes to partner/userInfo, not a realname path.
     */
    @GET("partner/userInfo")
    fun realnameStatus(@QueryMap fields: Map<String, String>): Call<JsonObject>

    @GET("partner/token/check")
    fun checkToken(@QueryMap fields: Map<String, String>): Call<JsonObject>

    /**
     * Pairs with the AD_SLOTS field list, which has no token.
     */
    @GET("partner/ad/slots")
    fun adSlots(@QueryMap fields: Map<String, String>): Call<JsonObject>

    @POST("partner/ad/report")
    fun adReport(@Body fields: Map<String, String>): Call<JsonObject>

    /**
     * The map is the whole body, so the "events" entry must already be a single string.
     */
    @POST("partner/event/report")
    fun eventReport(@Body fields: Map<String, String>): Call<JsonObject>

    @GET("partner/event/dict")
    fun eventDict(@QueryMap fields: Map<String, String>): Call<JsonObject>

    /**
     * channelKey is sent in the query string separately from the body map, which may also contain
     * a channelKey entry.
     */
    @POST("partner/gameUserOpen")
    fun gameUserOpen(@Query("channelKey") channelKey: String, @Body fields: Map<String, String>): Call<JsonObject>

    // 初始化
    @GET("partner/init")
    fun initConfig(@QueryMap fields: Map<String, String>): Call<JsonObject>

    // 心跳（form）
    @FormUrlEncoded
    @POST("partner/heartbeat")
    fun heartbeat(@FieldMap fields: Map<String, String>): Call<JsonObject>

    // 退出登录（form）
    @FormUrlEncoded
    @POST("partner/logout")
    fun logout(@FieldMap fields: Map<String, String>): Call<JsonObject>

    // 注销账号（form）
    @FormUrlEncoded
    @POST("partner/cancel")
    fun cancelAccount(@FieldMap fields: Map<String, String>): Call<JsonObject>

    // 角色上报
    @POST("partner/role/report")
    fun roleReport(@Body fields: Map<String, String>): Call<JsonObject>

    // 微信客服二维码
    @GET("partner/customer_service_qrcode")
    fun customerServiceQrcode(@QueryMap fields: Map<String, String>): Call<JsonObject>

    // 游戏技术服务咨询二维码
    @GET("partner/tech_service_qrcode")
    fun techServiceQrcode(@QueryMap fields: Map<String, String>): Call<JsonObject>
}
