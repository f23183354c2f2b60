package com.torvotra.instantprint.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Stand-in starter (not part of the app). Registered in pom.xml as surefire's JUnit listener, so every Maven test
 * run, the README's start command included, starts [BackendStub] and [PrintServerStub] on 127.0.0.1 (free ports)
 * before the first test, and sets the system property `torvotra.backend` that the app's BackendHost reads. Both run
 * outside Robolectric's sandbox, once per JVM; the print server's URL is in the system property
 * `torvotra.printserver`.
 */
class StandIns : RunListener() {

    override fun testRunStarted(description: Description?) {
        start()
    }

    companion object {
        @Synchronized
        fun start() {
            if (System.getProperty("torvotra.backend") != null) return
            val backend = BackendStub.start()
            val printServer = PrintServerStub.start()
            System.setProperty("torvotra.backend", backend)
            System.setProperty("torvotra.printserver", printServer)
            println("== stand-ins: backend $backend (account ${BackendStub.ACCOUNT} / ${BackendStub.PASSWORD}), PC print server $printServer")
        }
    }
}
