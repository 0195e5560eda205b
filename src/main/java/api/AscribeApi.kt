/*
 * Sends attribution requests as a cold flow: nothing goes out until the flow is collected, and
 * each collection sends the request again. flowOn runs the request on the IO dispatcher, while the
 * single answer is emitted into the collector's context.
 */
package api

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import model.AscribeRequest
import model.AscribeResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import teltenex.TeltenexCtl

/** The attribution server's API, at TeltenexCtl.getHost() (the "attributionHost" setting). */
class AscribeApi private constructor() {
    private val client = OkHttpClient()
    private val gson = Gson()

    /** POSTs [req] as JSON to /ascribe/uuid and emits the answer; HTTP errors are thrown. */
    fun applyUuid(req: AscribeRequest): Flow<AscribeResponse> = flow {
        val body = gson.toJson(req).toRequestBody("application/json".toMediaType())
        // The host is read on each collection, with trailing slashes dropped.
        val request = Request.Builder().url(TeltenexCtl.getHost().trimEnd('/') + "/ascribe/uuid").post(body).build()
        val json = client.newCall(request).execute().use {
            // Thrown inside the flow, so collectors see it as a flow error; a body gson cannot
            // parse fails the same way.
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            it.body!!.string()
        }
        emit(gson.fromJson(json, AscribeResponse::class.java))
    }.flowOn(Dispatchers.IO)

    companion object {
        private val service = AscribeApi()

        fun getService() = service
    }
}
