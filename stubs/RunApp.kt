package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.stubs.ShadowMicrophone
import com.example.stubs.StubServer
import com.example.ui.NoteViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test (surefire's default includes skip it): `mvn -B test -Dtest=RunApp`
 * starts the server stand-in, opens MainActivity under Robolectric, points the app at the stand-in
 * through its own server setting and saves target/app.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowMicrophone::class])
class RunApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val url = StubServer.url
        rule.runOnUiThread { ViewModelProvider(rule.activity)[NoteViewModel::class.java].updateVpsUrl(url) }
        rule.waitForIdle()
        println("server stand-in: $url")
        saveScreenshot(rule.runOnUiThread { rule.activity.snapshot() }, File(System.getProperty("app.screenshot", "target/app.png")))
    }
}
