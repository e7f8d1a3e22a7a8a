// Stand-in for androidx.credentials.PublicKeyCredential (minified f0_2): a = authenticationResponseJson.
package A

class f0_2(private val authenticationResponseJson: String) {
    fun a(): String = authenticationResponseJson
}
