// Stand-in for RxSocialLogin's stream (see stubs/pt/synotor/rxsociallogin/RxSocialLogin.kt): the results
// and failures of one login module, until the subscription is disposed.
package pt.synotor.rxsociallogin.intenal.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import pt.synotor.rxsociallogin.LoginModule
import pt.synotor.rxsociallogin.intenal.model.LoginResult

class SocialObservable(private val module: LoginModule) : Observable<LoginResult>() {
    override fun subscribeActual(observer: Observer<in LoginResult>) {
        val subscription = Disposable.fromAction {
            module.onResult = null
            module.onError = null
        }
        module.onResult = { if (!subscription.isDisposed) observer.onNext(it) }
        module.onError = { if (!subscription.isDisposed) observer.onError(it) }
        observer.onSubscribe(subscription)
    }
}
