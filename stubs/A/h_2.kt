// Stand-in for androidx.credentials.CreatePublicKeyCredentialResponse (minified h_2): a = registrationResponseJson.
package A

class h_2(private val registrationResponseJson: String) : c_2() {
    fun a(): String = registrationResponseJson
}
