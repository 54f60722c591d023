/*
 * Holds a device's connection state: two Variable flags and three BehaviorSubject streams of
 * DeviceConnectionEvent. Each observe method subscribes a callback through the shared extension.
 * That extension delivers on the Android main thread and adds the subscription to the caller's
 * CompositeDisposable, so disposing it ends every callback.
 */
package jp.melvalia.rubthelamp.data

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject

class DeviceConnectionState {
    val isBluetoothEnabled = Variable(false)
    val isGAIASessionOpened = Variable(false)

    /**
     * A BehaviorSubject replays its latest event to each new subscriber, so late observers still
     * get the current connection state.
     */
    val a2dpSubject = BehaviorSubject.create<DeviceConnectionEvent>()
    val headsetSubject = BehaviorSubject.create<DeviceConnectionEvent>()
    val gaiaSubject = BehaviorSubject.create<DeviceConnectionEvent>()

    fun observeA2dpConnection(disposables: CompositeDisposable, onNext: (DeviceConnectionEvent) -> Unit) {
        a2dpSubject.observe(disposables, onNext)
    }

    fun observeHeadsetConnection(disposables: CompositeDisposable, onNext: (DeviceConnectionEvent) -> Unit) {
        headsetSubject.observe(disposables, onNext)
    }

    fun observeGaiaConnection(disposables: CompositeDisposable, onNext: (DeviceConnectionEvent) -> Unit) {
        gaiaSubject.observe(disposables, onNext)
    }

    fun Observable<DeviceConnectionEvent>.observe(disposables: CompositeDisposable,
                                                  onNext: (DeviceConnectionEvent) -> Unit){
        disposables.add(observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { onNext(it) }))
    }
}
