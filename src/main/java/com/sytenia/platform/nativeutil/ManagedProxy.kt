package com.sytenia.platform.nativeutil

import com.sytenia.platform.nativeutil.internal.NativeUtilLog
import kotlinx.serialization.json.Json

/**
 * Created by the managed host with its callback. Managers register their request handlers here by
 * message name; the host delivers each request through ReceiveNativeRequest, and two-way handlers
 * answer through the managed callback.
 */
class ManagedProxy(val managedCallback: ManagedCallback) {
    /**
     * Implemented by the managed host; receives each response a two-way handler sends.
     */
    interface ManagedCallback {
        fun ReceiveNativeMessage(mode: String, messageName: String, requestId: Int, json: String)
    }

    enum class MessageModes {
        Response,
    }

    /**
     * isTwoWay is true when the handler sends a response back for its request id.
     */
    class NativeRequestHandlerInfo(
        val isTwoWay: Boolean,
        val handler: (requestId: Int, jsonStr: String) -> Unit
    )

    val _nativeRequestHandlerMap: MutableMap<String, NativeRequestHandlerInfo> = HashMap()

    /**
     * Delivers a request from the managed layer to the handler registered under its message name.
     * A message name with no handler is logged and gets no response.
     */
    fun ReceiveNativeRequest(messageName: String, requestId: Int, jsonStr: String) {
        val handlerInfo = _nativeRequestHandlerMap[messageName]
        if (handlerInfo == null) {
            val channelName = NativeUtilLog.channelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                NiaLog._logHandler?.log(
                    channelName, NiaLogLevel.ERROR,
                    "No native request handler registered for '$messageName', request id '$requestId'"
                )
            }
            return
        }
        handlerInfo.handler(requestId, jsonStr)
    }

    /**
     * One-way handler with no request body: nothing is sent back.
     */
    fun registerOneWayNativeRequestHandler(name: String, handler: () -> Unit) {
        registerNativeRequestHandler(name, false) { _: Int, _: String ->
            handler()
        }
    }

    /**
     * One-way handler: the body is decoded into Req, and nothing is sent back.
     */
    inline fun <reified Req> registerOneWayNativeRequestHandler(
        name: String, crossinline handler: (request: Req) -> Unit
    ) {
        registerNativeRequestHandler(name, false) { _: Int, jsonStr: String ->
            val request: Req? = decodeRequest<Req>(jsonStr)
            if (request != null) {
                handler(request)
            }
        }
    }

    /**
     * Two-way handler: the body is decoded into Req, and the response given to the consumer is sent
     * back under the same message name and request id.
     */
    inline fun <reified Req, reified Resp> registerTwoWayNativeRequestHandler(
        name: String, crossinline handler: (request: Req, consumer: (response: Resp) -> Unit) -> Unit
    ) {
        registerNativeRequestHandler(name, true) { requestId: Int, jsonStr: String ->
            val request: Req? = decodeRequest<Req>(jsonStr)
            if (request != null) {
                handler(request) { response: Resp ->
                    sendResponse(name, requestId, Json.encodeToString(response))
                }
            }
        }
    }

    /**
     * Two-way handler with no request body.
     */
    inline fun <reified Resp> registerTwoWayNativeRequestHandler(
        name: String, crossinline handler: (consumer: (response: Resp) -> Unit) -> Unit
    ) {
        registerNativeRequestHandler(name, true) { requestId: Int, _: String ->
            handler { response: Resp ->
                sendResponse(name, requestId, Json.encodeToString(response))
            }
        }
    }

    /**
     * Each message name is registered once.
     */
    @PublishedApi
    internal fun registerNativeRequestHandler(
        name: String, isTwoWay: Boolean, handler: (requestId: Int, jsonStr: String) -> Unit
    ) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(name))
        _nativeRequestHandlerMap[name] = NativeRequestHandlerInfo(isTwoWay, handler)
    }

    /**
     * A body that fails to decode is logged and answers null, so its request gets no response.
     */
    @PublishedApi
    internal inline fun <reified Req> decodeRequest(jsonStr: String): Req? {
        return try {
            Json.decodeFromString<Req?>(jsonStr)
        } catch (e: Exception) {
            logDecodeFailure(e, jsonStr)
            null
        }
    }

    @PublishedApi
    internal fun logDecodeFailure(e: Exception, jsonStr: String) {
        val channelName = NativeUtilLog.channelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
            NiaLog._logHandler?.log(
                channelName, NiaLogLevel.ERROR,
                "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
            )
        }
    }

    @PublishedApi
    internal fun sendResponse(messageName: String, requestId: Int, responseJson: String) {
        val channelName = NativeUtilLog.channelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(
                channelName, NiaLogLevel.TRACE,
                "Sending native response to managed layer for request id '$requestId' with contents: $responseJson"
            )
        }
        managedCallback.ReceiveNativeMessage(MessageModes.Response.toString(), messageName, requestId, responseJson)
    }
}
