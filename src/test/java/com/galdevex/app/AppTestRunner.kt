/*
 * Runs the tests on Robolectric with content providers installed and the API property given a
 * default before each test method. Both are set before super.beforeTest, which sets up the
 * application, so the application's own start already sees them.
 */
package com.galdevex.app

import com.galdevex.app.api.ApiHelper
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric as the phone: like a phone, it installs the manifest's content providers (Firebase's
 * FirebaseInitProvider) before the application starts.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // The setter is looked up by name at run time; if the environment lacks it, the call
        // throws and the test never starts.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        // The app starts against this machine unless a run names its API: no test reaches the shop.
        if (System.getProperty(ApiHelper.BASE_URL_SETTING) == null) {
            System.setProperty(ApiHelper.BASE_URL_SETTING, "http://127.0.0.1:9/")
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
