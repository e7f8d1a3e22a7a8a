// Stand-in for androidx.credentials.GetPublicKeyCredentialOption: the WebAuthn assertion request JSON and
// client data hash.
package androidx.credentials

class GetPublicKeyCredentialOption(val requestJson: String, val clientDataHash: ByteArray?)
