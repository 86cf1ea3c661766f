package ru.fenbenex.nativeclient

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with the stand-in server loaded outside the Android sandbox, so that it runs on the
 * plain JVM's TLS and keeps one instance across test classes.
 */
class EliTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("eli.stub").doNotAcquirePackage("okhttp3").doNotAcquirePackage("okio").doNotAcquirePackage("org.json")
            .build()
}
