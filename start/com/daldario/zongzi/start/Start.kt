package com.daldario.zongzi.start

import org.junit.runner.JUnitCore
import standin.ApiServer
import standin.OssServer
import kotlin.system.exitProcess

/**
 * The program's start. Robolectric is Zongzi's host here: [Phone] boots the app as a phone does and plays
 * the user's script (see README.md). The stand-in servers the jobs need are started first.
 *
 *     mvn -q test-compile exec:exec@start [-Dscript=FILE]
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { System.setProperty("zongzi.script", it) }
        val oss = OssServer().start()
        System.setProperty("zongzi.oss.endpoint", oss.url)
        val api = ApiServer(oss = oss).start()
        System.setProperty("zongzi.api.host", api.url)
        val result = JUnitCore().run(Phone::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
