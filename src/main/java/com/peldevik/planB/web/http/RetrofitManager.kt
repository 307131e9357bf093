/*
 * Builds one shared OkHttp client and a Retrofit builder, then hands out service proxies bound to
 * a given base URL. Each request gets version, token and user id headers. The response passes back
 * through the innermost interceptor, which rewrites the body before the logging and header
 * interceptors see it. A 404 or a body code of -1004 or 13008 shows a Toast and becomes
 * {"code":0}; otherwise an encrypted data field is decrypted and put back in place.
 */
package com.peldevik.planB.web.http

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.peldevik.planB.BuildConfig
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.AESEncrypt
import com.peldevik.planB.utils.FileUtils
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {

    //指定服务器地址
    var URL ="http://api.example:8090"

    /**
     * Holds no base URL of its own; createService sets one on this same builder on every call, so
     * the last URL set stays on it.
     */
    lateinit private var mRetrofitBuilder: Retrofit.Builder //临时保存builder，最后创建service的时候还能用上baseUrl
    private val charset =  Charset.forName("UTF-8")
    /**
     * Runs once, on first access of the object, so the client and its interceptors are built a
     * single time.
     */
    init {
        //设置日志拦截器，日志内容不输出
        val httpLoggingInterceptor = HttpLoggingInterceptor {
        }
        httpLoggingInterceptor.level=HttpLoggingInterceptor.Level.BODY
        val client= OkHttpClient.Builder()
            .addInterceptor(Interceptor {
                // Token and user are read on every request, so a login or logout applies to the
                // next call without rebuilding the client; with no user the userId header is an
                // empty string.
                val newRequest: Request = it.request().newBuilder()
                    .addHeader("androidVersion", BuildConfig.VERSION_NAME)
                    .addHeader("token", UserManager.token)

                    .addHeader("userId", UserManager.user?.userId ?: "")
                    .build()
                it.proceed(newRequest)
            })
            .addInterceptor(httpLoggingInterceptor)
            .addInterceptor {
                // Added last, this interceptor sits nearest the network of the three, so its
                // rewritten body is what logging and callers receive.
                var response = it.proceed(it.request())
                // Kept so that the code after the branches can tell, by identity, whether the body
                // was replaced.
                val received = response
                // Only the body changes here; the status stays 404, so Retrofit still treats the
                // call as unsuccessful.
                if (response.code == 404){
                    // With no context there is no Toast, but the body is still replaced; the Toast
                    // is posted to the main looper because interceptors may run off the main
                    // thread.
                    FileUtils.context?.let{context->
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context,"系统维护中",Toast.LENGTH_LONG).show()
                        }
                    }
                    response = response!!.newBuilder().body("{\"code\":0}".toResponseBody("application/json; charset=utf-8".toMediaType())).build()
                } else {
                    // Requesting Long.MAX_VALUE loads the whole body into the buffer, and only a
                    // copy is read, so an untouched response still reaches the caller unread.
                    val source = response.body?.source()
                    source?.request(Long.MAX_VALUE) // Buffer the entire body.
                    val buffer = source?.buffer

                    buffer?.clone()?.readString(charset)?.let {  // clone the buffer to avoid affecting the original response body
                        try {
                            // Non-JSON text throws into the catch and the response stays as
                            // received; optInt gives 0 when code is missing or not numeric, which
                            // sends such bodies to the decrypt branch.
                            val jsonObject = JSONObject(it)
                            when(jsonObject.optInt("code")){
                                -1004->{
                                    FileUtils.context?.let{context->
                                        Handler(Looper.getMainLooper()).post {
                                            Toast.makeText(context,"系统维护中",Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    response = response!!.newBuilder().body("{\"code\":0}".toResponseBody(response.body?.contentType())).build()
                                }
                                13008->{
                                    FileUtils.context?.let{context->
                                        Handler(Looper.getMainLooper()).post {
                                            Toast.makeText(context,jsonObject.optString("msg"),Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    response = response!!.newBuilder().body("{\"code\":0}".toResponseBody(response.body?.contentType())).build()
                                }
                                else->{
                                    // data字段为加密内容，解密后替换回原响应
                                    val value = jsonObject.optString("data")
                                    // optString returns an empty string when data is absent, so
                                    // only non-blank values are decrypted.
                                    if (value.isNotBlank()) {
                                        val decryptBody = AESEncrypt.decrypt(value, "AES_KEY_16_BYTES")
                                        // A null or blank result leaves the response untouched.
                                        if (!decryptBody.isNullOrBlank()){
                                            // The first character picks the type, so a decrypted
                                            // [1,2] turns {"code":200,"data":"..."} into
                                            // {"code":200,"data":[1,2]}; text with neither bracket
                                            // is stored as a string.
                                            when{
                                                decryptBody.startsWith("{")->{
                                                    jsonObject.put("data", JSONObject(decryptBody))
                                                    response = response!!.newBuilder().body(jsonObject.toString().toResponseBody(response!!.body?.contentType())).build()
                                                }
                                                decryptBody.startsWith("[")->{
                                                    jsonObject.put("data", JSONArray(decryptBody))
                                                    response = response!!.newBuilder().body(jsonObject.toString().toResponseBody(response!!.body?.contentType())).build()
                                                }
                                                else->{
                                                    jsonObject.put("data", decryptBody)
                                                    response = response!!.newBuilder().body(jsonObject.toString().toResponseBody(response!!.body?.contentType())).build()
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }catch (e: Exception){
                            // A parse failure, including malformed decrypted JSON, is only
                            // printed, and the response continues unchanged.
                            e.printStackTrace()
                        }
                    }
                }
                // A replaced body is not read, so the one received is closed here.
                if (response !== received) received.body?.close()
                response
            }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
        // Gson converts the bodies; the base URL is left for createService.
        mRetrofitBuilder = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
    }


    /**
     * Paths in UserService start with '/', so Retrofit resolves them from the host root and
     * ignores any path inside url; a malformed url makes baseUrl throw.
     */
    fun <T> createService(url :String,service: Class<T>) :T{
        return mRetrofitBuilder
            .baseUrl(url)
            .build()
            .create(service)
    }
}
