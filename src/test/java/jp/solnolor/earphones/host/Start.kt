package jp.solnolor.earphones.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start: Robolectric plays Android and this plays the Dart side, one word at a time from the
 * system property start.words (see the README).
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric writes a line on stderr for each broadcast it delivers.
        System.setErr(java.io.PrintStream(object : java.io.OutputStream() {
            private val line = java.io.ByteArrayOutputStream()
            override fun write(b: Int) {
                line.write(b)
                if (b == '\n'.code) {
                    if (!line.toString().startsWith("Intent = ")) line.writeTo(System.out)
                    line.reset()
                }
            }
        }, true))
        val result = JUnitCore().run(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val phone = Phone()
        phone.launch()
        for (word in System.getProperty("start.words", "").split(' ').filter { it.isNotBlank() }) {
            println("> $word")
            val name = word.substringBefore(':')
            val argument = word.substringAfter(':', "")
            when (name) {
                "wait" -> phone.waitFor(argument.toDouble())
                "a2dp-off" -> phone.setA2dpConnected(false)
                "a2dp-on" -> phone.setA2dpConnected(true)
                "bluetooth-off" -> phone.setBluetoothEnabled(false)
                "bluetooth-on" -> phone.setBluetoothEnabled(true)
                "location" -> phone.setLocation(argument.substringBefore(',').toDouble(), argument.substringAfter(',').toDouble())
                "update-mode" -> phone.earphones.setUpdateMode(argument == "on")
                else -> phone.call(name, ARGUMENTS[name]?.let { key -> argument.toIntOrNull()?.let { mapOf(key to it) } })
            }
        }
    }

    companion object {
        /** The name of the argument that rides on a method's word. */
        private val ARGUMENTS = mapOf("findMyDeviceAlertLevel" to "level")
    }
}
