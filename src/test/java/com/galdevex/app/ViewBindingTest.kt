/*
 * Checks the generated binding classes for the main and splash layouts. Each field must be the
 * view carrying the matching id. bind on a tree that lacks a required view must throw a
 * NullPointerException naming that id's full resource name.
 */
package com.galdevex.app

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.galdevex.app.databinding.ActivityMainBinding
import com.galdevex.app.databinding.ActivitySplashBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ViewBindingTest {
    /**
     * ContextThemeWrapper applies the app's theme to every inflation here.
     */
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_GaldeVex))

    @Test
    fun bindingsGiveEveryViewOfTheirLayout() {
        val main = ActivityMainBinding.inflate(inflater)
        // The two lists pair up by position: the n-th id must be the id of the n-th field.
        assertEquals(
            listOf(R.id.animationView, R.id.btnBack, R.id.errorView, R.id.ivFailedIcon, R.id.topView,
                R.id.tvPleaseCheckYourInternetConnection, R.id.tvSomethingWentWrong, R.id.webView),
            listOf(main.animationView, main.btnBack, main.errorView, main.ivFailedIcon, main.topView,
                main.tvPleaseCheckYourInternetConnection, main.tvSomethingWentWrong, main.webView).map { it.id })
        val splash = ActivitySplashBinding.inflate(inflater)
        assertEquals(
            listOf(R.id.dynamicImageView, R.id.ivLogo, R.id.progress_bar, R.id.skip_intro_button, R.id.tvSlogan),
            listOf(splash.dynamicImageView, splash.ivLogo, splash.progressBar, splash.skipIntroButton, splash.tvSlogan).map { it.id })
        // The splash layout's root carries an id of its own, so the binding also exposes it as a
        // field, and both must be the same view.
        assertSame(splash.root, splash.splashLayout)
    }

    @Test
    fun bindOnALayoutWithoutAViewNamesIt() {
        val main = ActivityMainBinding.inflate(inflater).root
        // removeView drops only direct children, so this test expects webView to sit directly
        // under the root.
        main.removeView(main.findViewById(R.id.webView))
        assertEquals("Missing required view with ID: com.galdevex.app:id/webView",
            assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(main) }.message)
        val splash = ActivitySplashBinding.inflate(inflater).root
        splash.removeView(splash.findViewById(R.id.tvSlogan))
        assertEquals("Missing required view with ID: com.galdevex.app:id/tvSlogan",
            assertThrows(NullPointerException::class.java) { ActivitySplashBinding.bind(splash) }.message)
    }
}
