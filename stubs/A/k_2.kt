// Stand-in for androidx.credentials.CredentialManager (minified k_2: a = create, b = createCredential,
// c = getCredential) on a device with no passkey provider: both requests fail as they do when no
// credential provider is installed.
package A

import android.app.Activity
import android.content.Context

class k_2 private constructor(private val context: Context) {

    class CreateCredentialException(message: String) : Exception(message)

    class GetCredentialException(message: String) : Exception(message)

    companion object {
        @JvmStatic
        fun a(context: Context): k_2 = k_2(context)
    }

    suspend fun b(activity: Activity, request: g_2): c_2 =
        throw CreateCredentialException("no credential provider is available on this device")

    suspend fun c(activity: Activity, request: Z_2): a0_2 =
        throw GetCredentialException("no credential provider is available on this device")
}
