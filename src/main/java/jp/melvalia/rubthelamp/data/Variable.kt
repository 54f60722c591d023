package jp.melvalia.rubthelamp.data

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class Variable<T>(initialValue: T) {
  // Gets latest value.
  var value: T = initialValue
    @Synchronized get
    /**
     * The setter is private, so all writes go through update. It emits while holding the lock, so
     * emissions follow write order.
     */
    @Synchronized private set(value) {
      field = value
      subject.onNext(value)
    }

  // Updates value if different one is passed.
  fun update(value: T) {
    // Equal values are dropped, so writing the current value again emits nothing.
    if (this.value != value) {
      this.value = value
    }
  }

  // Gets observable to be subscribed for changes of the variable.
  fun asObservable(): Observable<T> {
    return subject
  }

  // Registers observer to callback when variable is updated with latest value immediate.
  // You can just reserve its aspect of startWith().
  fun observe(disposables: CompositeDisposable? = null, onNext: (T) -> Unit) {
    // The BehaviorSubject hands each subscriber the current value first, then later changes, on
    // the main thread. With no disposables passed, the subscription is not tracked here.
    val disposable = asObservable().observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn { null }
        .subscribe(onNext)
    disposables?.add(disposable)
  }

  // Same as observe.
  fun firstCheckObserve(disposables: CompositeDisposable? = null, block: (T) -> Unit) {
    this.observe(disposables, block)
  }

  /**
   * Declared after value, but the value initializer writes the backing field without the setter,
   * so subject is never read before it exists.
   */
  private val subject: Subject<T> = BehaviorSubject.createDefault(initialValue).toSerialized()
}
