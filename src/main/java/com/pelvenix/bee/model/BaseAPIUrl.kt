package com.pelvenix.bee.model

import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BaseAPIUrl {

    // The system property bee.backend (scheme, host and port) points the app at another server
    val BASE_URL = System.getProperty("bee.backend", "https://backend.example") + "/MobileDashboard/"
    private lateinit var retrofit: Retrofit
    val CHAT_BASE_URL = System.getProperty("bee.backend", "https://backend.example") + "/Chat/"

    /*Create the retrofit object*/
    fun getBaseUrl(): Retrofit {
        // Each call builds a fresh Retrofit and overwrites this field. getChatBaseUrl overwrites
        // the same field.
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(NullOnEmptyConverterFactory())//To handle empty response
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit
    }

    /*Create the retrofit object*/
    fun getChatBaseUrl(): Retrofit {
        retrofit = Retrofit.Builder()
            .baseUrl(CHAT_BASE_URL)
            .addConverterFactory(NullOnEmptyConverterFactory())//To handle empty response
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit
    }

    /*Class to handle empty response*/
    inner class NullOnEmptyConverterFactory : Converter.Factory() {
        /**
         * This factory is added before Gson, so it sees each body first. A contentLength of 0
         * yields null instead of a Gson parse error, while -1 (unknown length) still goes to Gson.
         */
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *> {
            // nextResponseBodyConverter skips this factory, so the delegate is the Gson converter
            // registered after it.
            val delegate =
                retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
            return Converter<ResponseBody, Any> { body ->
                if (body.contentLength() == 0L) null else delegate.convert(
                    body
                )
            }
        }
    }
}
