// Stand-in for androidx.credentials.CreatePublicKeyCredentialRequest: the WebAuthn creation request JSON,
// client data hash, auto-select preference, origin and immediate-availability preference.
package androidx.credentials

class CreatePublicKeyCredentialRequest(
    val requestJson: String,
    val clientDataHash: ByteArray?,
    val preferImmediatelyAvailableCredentials: Boolean,
    val origin: String?,
    val isAutoSelectAllowed: Boolean
)
