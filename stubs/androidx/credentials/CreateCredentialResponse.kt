// Stand-in for androidx.credentials.CreateCredentialResponse: the result of a creation.
package androidx.credentials

abstract class CreateCredentialResponse
