// Stand-in for androidx.credentials.CreatePublicKeyCredentialResponse: the WebAuthn registration response JSON.
package androidx.credentials

class CreatePublicKeyCredentialResponse(val registrationResponseJson: String) : CreateCredentialResponse()
