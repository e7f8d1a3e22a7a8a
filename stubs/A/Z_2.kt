// Stand-in for androidx.credentials.GetCredentialRequest (minified Z_2): the credential options asked for.
package A

class Z_2(val credentialOptions: List<c0_2>)
