package app.bridge

import A.Z_2
import A.a0_2
import A.c0_2
import A.c_2
import A.f0_2
import A.g_2
import A.h_2
import A.k_2
import app.bridge.AppLog.logError
import android.app.Activity
import android.os.Build
import com.google.android.gms.common.a_2
import com.brivavan.mobile.android.nautilus.NautilusApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * credentialManager is built once per bridge from the application context, while each call below
 * takes the Activity separately.
 */
class PasskeyBridge {
    private val credentialManager = k_2.a(NautilusApp.getInstance())


    companion object {
        // Requires Google Play Services and an API level above 27
        fun isSupported(): Boolean {
            // Any throw from the availability check, not only a nonzero result, counts as
            // unsupported.
            return try {
                a_2.k().e(NautilusApp.getInstance()) == 0 && Build.VERSION.SDK_INT > 27
            } catch (e: Throwable) {
                false
            }
        }
    }


    fun register(activity:Activity, json: JSONObject) {
        // Each call starts a new Main-thread scope that nothing cancels. Any error, including a
        // missing "webauthnRequest" key, goes to sendFailure, so the client always gets exactly
        // one reply.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val r = json.getJSONObject("webauthnRequest")
                val g = g_2(r.toString(), null, false, null, false)
                val rk = credentialManager.b(activity, g)
                sendRegistered(rk)
            } catch (e: Throwable) {
                sendFailure(e)
            }
        }
    }

    fun authenticate(activity: Activity, json: JSONObject) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val r = json.getJSONObject("webauthnRequest")
                val g = Z_2(listOf(c0_2(r.toString(), null)))
                val rk = credentialManager.c(activity, g)
                sendAuthenticated(rk)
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
            // A null message removes the "reason" key instead of storing null, so the client may
            // get a failure with no reason.
            json.put("reason", e.message)
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            // This is only logged, not sent on, so a broken client bridge cannot loop back into
            // sendFailure.
            logError(1501, e)
        }
    }

    private fun sendAuthenticated(rk:a0_2) {
        try {
            // If the result is some other type, the cast throws and the client gets a failure
            // message instead of a malformed success.
            val r = rk.a() as f0_2
            val json = JSONObject()
            json.put("name", "ui:passkey:authenticate")
            json.put("dest", "client")
            json.put("credential", JSONObject(r.a()))
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            sendFailure(e)
        }
    }

    private fun sendRegistered(rk:c_2) {
        try {
            // The same cast rule applies here: any other result type is reported through
            // sendFailure.
            val r = rk as h_2
            val json = JSONObject()
            json.put("name", "ui:passkey:register")
            json.put("dest", "client")
            json.put("credential", JSONObject(r.a()))
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            sendFailure(e)
        }
    }

}
