/*
 * Retrofit endpoints for the store backend; every call is a suspend function and must run inside a
 * coroutine.
 */
package com.torritia.storeapk

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface StoreApi {
    @GET("api/apps.php")
    suspend fun getApps(): AppsResponse

    @GET("api/details.php")
    suspend fun getDetails(@Query("slug") slug: String): AppDetails

    @GET("api/ratings.php")
    suspend fun getRatings(@Query("slug") slug: String): RatingsResponse

    /**
     * Only this call wraps its result in Response, so non-2xx replies come back with status and
     * error body instead of being thrown.
     */
    @POST("api/ratings.php")
    suspend fun sendRating(@Body body: RateRequest): Response<RateAck>
    /**
     * range is sent as "all" unless the caller passes another value.
     */
    @GET("api/installs.php")
    suspend fun getInstalls(
        @Query("app") app: String,
        @Query("range") range: String = "all"
    ): InstallsResponse

}
