// Stand-in for androidx.credentials.GetCredentialResponse (minified a0_2): a = the credential obtained.
package A

class a0_2(private val credential: Any) {
    fun a(): Any = credential
}
