package jp.solnolor.earphones.host

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowService

/**
 * The phone's services: from creation to destruction, whether started or bound, a service runs,
 * and ActivityManager lists it among the running services, as Android does; Robolectric lists none.
 */
@Implements(Service::class)
class PhoneServices : ShadowService() {
    @RealObject
    private lateinit var service: Service

    @Implementation
    protected fun onCreate() {
        running.add(service)
        report()
    }

    @Implementation
    override fun onDestroy() {
        running.remove(service)
        report()
        super.onDestroy()
    }

    companion object {
        val running: MutableList<Service> = ArrayList()

        private fun report() {
            val manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
            shadowOf(manager).setServices(running.map {
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(it, it.javaClass) }
            })
        }
    }
}
