/*
 * Holds the shared state of one device upgrade: two Variable holders for the stage and a progress
 * pair, plus three BehaviorSubjects that signal finish, confirmation requests and errors. Each
 * observe method subscribes a callback to one subject on the Android main thread and adds the
 * subscription to the caller's CompositeDisposable, so disposing that container ends it.
 */
package jp.melvalia.rubthelamp.data

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class DeviceUpgradeState {
    val state: Variable<UpgradeState> = Variable(UpgradeState.NONE)
    val progress: Variable<Pair<Double, Long>> = Variable(Pair(0.0, 0L))
    val finishSubject: BehaviorSubject<Unit> = BehaviorSubject.create()
    val requestConfirmationSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    val errorSubject: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()

    fun observeRequestConfirmation(disposables: CompositeDisposable,
                                   onNext: (Int) -> Unit) {
        // A BehaviorSubject replays its latest value, so a callback attached after a request was
        // emitted still receives the last one.
        disposables.add(requestConfirmationSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onNext(it)
            }
        )
    }

    fun observeFinish(disposables: CompositeDisposable, onNext: (Unit) -> Unit) {
        disposables.add(finishSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onNext(it)
            }
        )
    }

    fun observeError(disposables: CompositeDisposable, onNext: (Pair<Int, Int>) -> Unit) {
        disposables.add(errorSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onNext(it)
            }
        )
    }
}
