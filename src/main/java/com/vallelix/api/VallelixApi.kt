/*
 * Declares the app's HTTP calls as a Retrofit interface, relative to the base URL set in
 * AppComponent. Each read returns a single-value Single and each write returns a Completable.
 * Every network-scoped call takes the network's eid as a path segment, and some calls narrow the
 * result to a container with a query parameter.
 */
package com.vallelix.api

import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.UserModel
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface VallelixApi {
    @GET("networks")
    fun getNetworks(): Single<List<NetworkResponse>>

    /**
     * The body is sent as a JSON object built from the map; SetPasswordActivity sends it with the
     * single key "password".
     */
    @POST("networks/{eid}/password")
    fun setPassword(@Path("eid") networkEid: String, @Body body: Map<String, String>): Completable

    @POST("networks/{eid}/terms")
    fun acceptTerms(@Path("eid") networkEid: String): Completable

    /**
     * A null `before` leaves the query parameter out, which asks for the first page. A date, for
     * example the oldest message's epoch milliseconds, asks for the page older than that date.
     */
    @GET("networks/{eid}/messages")
    fun getMessages(
        @Path("eid") networkEid: String,
        @Query("container") containerEid: String,
        @Query("before") before: Long?
    ): Single<List<MessageModel>>

    @GET("networks/{eid}/pinned")
    fun getPinnedMessages(@Path("eid") networkEid: String, @Query("container") containerEid: String): Single<List<MessageModel>>

    @GET("networks/{eid}/features")
    fun getFeatures(@Path("eid") networkEid: String): Single<FeaturesResponse>

    /**
     * Returns plain strings for the given container, as the server sends them.
     */
    @GET("networks/{eid}/postable")
    fun getPostableOptions(@Path("eid") networkEid: String, @Query("container") containerEid: String): Single<List<String>>

    @GET("networks/{eid}/me")
    fun getCurrentUser(@Path("eid") networkEid: String): Single<UserModel>

    @GET("users/{eid}")
    fun getUser(@Path("eid") userEid: String): Single<UserModel>

    @GET("groups/{eid}")
    fun getGroup(@Path("eid") groupEid: String): Single<GroupModel>
}
