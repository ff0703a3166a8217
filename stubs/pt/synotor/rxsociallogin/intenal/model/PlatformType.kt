// Stand-in for RxSocialLogin's platforms (see stubs/pt/synotor/rxsociallogin/RxSocialLogin.kt).
package pt.synotor.rxsociallogin.intenal.model

enum class PlatformType { GOOGLE, FACEBOOK }
