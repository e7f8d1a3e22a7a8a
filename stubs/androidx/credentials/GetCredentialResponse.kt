// Stand-in for androidx.credentials.GetCredentialResponse: the credential obtained.
package androidx.credentials

class GetCredentialResponse(val credential: Any)
