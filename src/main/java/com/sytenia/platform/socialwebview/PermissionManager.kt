/*
 * Registers two named handlers, "HasPermission" and "RequestPermission", in the managed proxy's
 * handler map so the managed layer can ask about Android runtime permissions and request them.
 * Each handler turns the request JSON into a request object and passes it to the matching handle
 * method, which reports a PermissionStatusResponse through a consumer. The handler then encodes
 * that response and posts it back, tagged with the caller's request id. The permission type string
 * is mapped to an Android permission and checked or requested through PermissionRequestManager,
 * while "Notifications" is answered as granted with no check. initialize can run only once per
 * proxy, because the asserts reject a name that is already registered.
 */
package com.sytenia.platform.socialwebview

import android.Manifest
import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import com.sytenia.platform.nativeutil.internal.NativeUtilLog
import kotlinx.serialization.json.Json

class PermissionManager(private val activity: Activity, private val managedProxy: ManagedProxy) {
    fun initialize() {
        // Each handler decodes the request JSON and sends the encoded response back through the managed callback.
        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey("HasPermission"))
        managedProxy._nativeRequestHandlerMap["HasPermission"] =
            ManagedProxy.NativeRequestHandlerInfo(true) { requestId: Int, jsonStr: String ->
                val request: HasPermissionRequest? = try {
                    // The nullable target type lets a JSON null literal decode to null rather than
                    // throw, and that null then gets no response either.
                    Json.decodeFromString<HasPermissionRequest?>(jsonStr)
                } catch (e: Exception) {
                    val channelName = NativeUtilLog.channelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                        NiaLog._logHandler?.log(
                            channelName, NiaLogLevel.ERROR,
                            "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
                        )
                    }
                    // A decode failure sends nothing back, so the managed side gets no response
                    // for this request id from this handler.
                    null
                }
                if (request != null) {
                    handleHasPermissionRequest(request) { response: PermissionStatusResponse ->
                        val responseJson = Json.encodeToString(response)
                        val channelName = NativeUtilLog.channelName
                        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                            NiaLog._logHandler?.log(
                                channelName, NiaLogLevel.TRACE,
                                "Sending native response to managed layer for request id '$requestId' with contents: $responseJson"
                            )
                        }
                        // requestId is captured by the consumer closure, so a response that
                        // arrives only after the system permission dialog still carries the id the
                        // managed layer used.
                        managedProxy.managedCallback.ReceiveNativeMessage(
                            ManagedProxy.MessageModes.Response.toString(), "HasPermission", requestId, responseJson
                        )
                    }
                }
            }

        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey("RequestPermission"))
        managedProxy._nativeRequestHandlerMap["RequestPermission"] =
            ManagedProxy.NativeRequestHandlerInfo(true) { requestId: Int, jsonStr: String ->
                val request: RequestPermissionRequest? = try {
                    Json.decodeFromString<RequestPermissionRequest?>(jsonStr)
                } catch (e: Exception) {
                    val channelName = NativeUtilLog.channelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                        NiaLog._logHandler?.log(
                            channelName, NiaLogLevel.ERROR,
                            "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
                        )
                    }
                    null
                }
                if (request != null) {
                    // The consumer may be called right away or only later, when the permission
                    // result comes back from the activity.
                    handleRequestPermissionRequest(request) { response: PermissionStatusResponse ->
                        val responseJson = Json.encodeToString(response)
                        val channelName = NativeUtilLog.channelName
                        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                            NiaLog._logHandler?.log(
                                channelName, NiaLogLevel.TRACE,
                                "Sending native response to managed layer for request id '$requestId' with contents: $responseJson"
                            )
                        }
                        managedProxy.managedCallback.ReceiveNativeMessage(
                            ManagedProxy.MessageModes.Response.toString(), "RequestPermission", requestId, responseJson
                        )
                    }
                }
            }
    }

    fun handleHasPermissionRequest(
        request: HasPermissionRequest, consumer: (PermissionStatusResponse) -> Unit
    ) {
        // The answer is given synchronously, and the status goes out as its enum name, such as
        // "Granted" or "Denied".
        consumer(
            PermissionStatusResponse(
                getPermissionStatus(request.permissionType).name,
            )
        )
    }

    /**
     * "LocationWhenInUse" checks fine location and "Notifications" is reported as Granted, while
     * any other string is logged and reported as Denied.
     */
    private fun getPermissionStatus(permissionType: String): PermissionStatus {
        when (permissionType) {
            "LocationWhenInUse" -> return PermissionRequestManager.hasPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION
            )
            "Notifications" -> return PermissionStatus.Granted
        }

        val channelName = SocialWebviewLog.channelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
            NiaLog._logHandler?.log(
                channelName, NiaLogLevel.ERROR, "Unrecognized permission type $permissionType in request"
            )
        }
        // Unknown types still get a definite status, so the caller receives Denied instead of
        // nothing.
        return PermissionStatus.Denied
    }

    fun handleRequestPermissionRequest(
        request: RequestPermissionRequest, consumer: (PermissionStatusResponse) -> Unit
    ) {
        val permissionType = request.permissionType

        // Checking first skips the system prompt when the permission is already held; for example,
        // location that is already granted is answered Granted immediately.
        val currentStatus = getPermissionStatus(permissionType)

        when (currentStatus) {
            PermissionStatus.Granted -> {
                consumer(
                    PermissionStatusResponse(
                        currentStatus.name,
                    )
                )
            }
            PermissionStatus.Denied -> {
                // Denied here also covers unrecognized types, for which requestPermission logs
                // again and answers Denied.
                requestPermission(permissionType, consumer)
            }
            else -> {}
        }
    }

    private fun requestPermission(permissionType: String, consumer: (PermissionStatusResponse) -> Unit) {
        when (permissionType) {
            "LocationWhenInUse" -> {
                // The consumer is called later from handleRequestPermissionsResult, immediately
                // with false if a location request is already pending, or immediately with true
                // below API 23.
                PermissionRequestManager.requestPermission(
                    activity, Manifest.permission.ACCESS_FINE_LOCATION
                ) { granted: Boolean ->
                    consumer(
                        PermissionStatusResponse(
                            (if (granted) PermissionStatus.Granted else PermissionStatus.Denied).name,
                        )
                    )
                }
                // Returning here keeps a known type from falling through to the unrecognized-type
                // log and the Denied answer below.
                return
            }
            "Notifications" -> {
                consumer(
                    PermissionStatusResponse(
                        PermissionStatus.Granted.name,
                    )
                )
                return
            }
        }

        val channelName = SocialWebviewLog.channelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
            NiaLog._logHandler?.log(
                channelName, NiaLogLevel.ERROR, "Unrecognized permission type $permissionType in request"
            )
        }
        // The fallback still calls the consumer, so the managed request always receives a
        // response.
        consumer(
            PermissionStatusResponse(
                PermissionStatus.Denied.name,
            )
        )
    }
}
