// Stand-in for androidx.credentials.CredentialManager on a device with no passkey provider: both requests
// (createCredential, getCredential) fail as they do when no credential provider is installed.
package androidx.credentials

import android.app.Activity
import android.content.Context

class CredentialManager private constructor(private val context: Context) {

    class CreateCredentialException(message: String) : Exception(message)

    class GetCredentialException(message: String) : Exception(message)

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager(context)
    }

    suspend fun createCredential(activity: Activity, request: CreatePublicKeyCredentialRequest): CreateCredentialResponse =
        throw CreateCredentialException("no credential provider is available on this device")

    suspend fun getCredential(activity: Activity, request: GetCredentialRequest): GetCredentialResponse =
        throw GetCredentialException("no credential provider is available on this device")
}
