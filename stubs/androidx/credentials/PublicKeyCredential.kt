// Stand-in for androidx.credentials.PublicKeyCredential: the WebAuthn authentication response JSON.
package androidx.credentials

class PublicKeyCredential(val authenticationResponseJson: String)
