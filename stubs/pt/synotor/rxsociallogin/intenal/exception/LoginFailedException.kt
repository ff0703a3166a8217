// Stand-in for RxSocialLogin's failure (see stubs/pt/synotor/rxsociallogin/RxSocialLogin.kt).
package pt.synotor.rxsociallogin.intenal.exception

class LoginFailedException(message: String) : Exception(message)
