/*
 * Drives WebAuthn passkey creation and sign-in through the Android Credential Manager and reports
 * each outcome to the web client as a JSON message. register and authenticate each launch a
 * main-thread coroutine. Each pulls the webauthnRequest object out of the incoming JSON, hands it
 * to the shared CredentialManager and passes the result to sendRegistered or sendAuthenticated.
 * Those wrap the credential's response JSON in a message named for the operation with dest
 * "client". Any exception on either path becomes a ui:passkey:failure message through sendFailure.
 */
package app.bridge

import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import app.bridge.AppLog.logError
import android.app.Activity
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.brivavan.mobile.android.nautilus.NautilusApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PasskeyBridge {
    /**
     * Built once per bridge from the application context, while the activity that hosts each
     * prompt is supplied per call.
     */
    private val credentialManager = CredentialManager.create(NautilusApp.getInstance())


    companion object {
        // Requires Google Play Services and an API level above 27
        fun isSupported(): Boolean {
            return try {
                // Both conditions must hold, and an exception thrown while checking counts as
                // unsupported instead of reaching the caller.
                GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(NautilusApp.getInstance()) == ConnectionResult.SUCCESS && Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1
            } catch (e: Throwable) {
                false
            }
        }
    }


    fun register(activity:Activity, json: JSONObject) {
        // The call returns at once, and the result arrives later only as a client message.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val webauthnRequest = json.getJSONObject("webauthnRequest")
                // Only the webauthnRequest sub-object is forwarded, re-serialized to a string; a
                // missing key makes getJSONObject throw, which ends in sendFailure.
                val request = CreatePublicKeyCredentialRequest(webauthnRequest.toString(), null, false, null, false)
                val response = credentialManager.createCredential(activity, request)
                sendRegistered(response)
            } catch (e: Throwable) {
                sendFailure(e)
            }
        }
    }

    fun authenticate(activity: Activity, json: JSONObject) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val webauthnRequest = json.getJSONObject("webauthnRequest")
                // A single public-key option is requested, so the returned credential is expected
                // to be a PublicKeyCredential.
                val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(webauthnRequest.toString(), null)))
                val response = credentialManager.getCredential(activity, request)
                sendAuthenticated(response)
            } catch (e: Throwable) {
                sendFailure(e)
            }
        }
    }

    private fun sendFailure(e: Throwable) {
        try {
            val json = JSONObject()
            json.put("name", "ui:passkey:failure")
            json.put("dest", "client")
            // When the exception has no message, org.json removes the reason key instead of
            // storing null.
            json.put("reason", e.message)
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            // Failures here are only logged, because reporting them through sendFailure would just
            // attempt the same send again.
            logError(1501, e)
        }
    }

    private fun sendAuthenticated(response:GetCredentialResponse) {
        try {
            // A credential of any other type makes this cast throw, which is then reported as a
            // failure.
            val credential = response.credential as PublicKeyCredential
            val json = JSONObject()
            json.put("name", "ui:passkey:authenticate")
            json.put("dest", "client")
            // The response string is parsed so the credential is nested as a JSON object rather
            // than a quoted string.
            json.put("credential", JSONObject(credential.authenticationResponseJson))
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            sendFailure(e)
        }
    }

    private fun sendRegistered(response:CreateCredentialResponse) {
        try {
            val publicKeyResponse = response as CreatePublicKeyCredentialResponse
            val json = JSONObject()
            json.put("name", "ui:passkey:register")
            json.put("dest", "client")
            json.put("credential", JSONObject(publicKeyResponse.registrationResponseJson))
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            sendFailure(e)
        }
    }

}
