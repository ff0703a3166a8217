// Stand-in for RxSocialLogin's login answer (see stubs/pt/synotor/rxsociallogin/RxSocialLogin.kt): the
// signed-in account of a platform.
package pt.synotor.rxsociallogin.intenal.model

class LoginResult(val name: String, val email: String, val id: String, val profilePicture: String, val platform: PlatformType)
