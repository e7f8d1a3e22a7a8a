// Stand-in for androidx.credentials.CreateCredentialResponse (minified c_2): the result of a creation.
package A

abstract class c_2
