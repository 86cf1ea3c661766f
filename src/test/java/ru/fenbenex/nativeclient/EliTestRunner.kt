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

/**
 * Starts each test from a fresh install. One JVM runs many tests: Robolectric keeps the
 * SharedPreferences cache, the lifecycle library keeps the first Application in its view-model
 * factory and FileProvider the folders of the first test's app data, so all three are reset before
 * the activity is created (use it with order = 0).
 */
class FreshInstall : org.junit.rules.ExternalResource() {
    override fun before() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("eli_vault", 0).edit().clear().commit()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as java.util.HashMap<*, *>).clear()
    }
}
