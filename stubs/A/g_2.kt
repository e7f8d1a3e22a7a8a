// Stand-in for androidx.credentials.CreatePublicKeyCredentialRequest (minified g_2): the WebAuthn creation
// request JSON, client data hash, auto-select preference, origin and immediate-availability preference.
package A

class g_2(
    val requestJson: String,
    val clientDataHash: ByteArray?,
    val preferImmediatelyAvailableCredentials: Boolean,
    val origin: String?,
    val isAutoSelectAllowed: Boolean
)
