// Stand-in for androidx.credentials.GetCredentialRequest: the credential options asked for.
package androidx.credentials

class GetCredentialRequest(val credentialOptions: List<GetPublicKeyCredentialOption>)
