// Stand-in for androidx.credentials.GetPublicKeyCredentialOption (minified c0_2): the WebAuthn assertion
// request JSON and client data hash.
package A

class c0_2(val requestJson: String, val clientDataHash: ByteArray?)
