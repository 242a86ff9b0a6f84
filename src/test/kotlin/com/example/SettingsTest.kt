/*
 * Tests the settings screen: theme and UI language, processing language and style, and custom
 * styles. Choices are made through chips scoped to tagged rows, then checked on the live view
 * model, on rendered pixels and on a fresh NoteViewModel built from the application, which can
 * only see values that were persisted. Processing choices are confirmed by importing text and
 * reading the server's "Organised as …" reply.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.ui.NoteViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make snapshot render real pixels, which backgroundIsDark reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    private fun chip(row: String, label: String) =
        rule.onNode(hasText(label) and hasAnyAncestor(hasTestTag(row))).performScrollTo().performClick()

    private fun importText(text: String) {
        click("Notes")
        click("Import text")
        type("Paste text", text)
        click("OK")
    }

    private fun backgroundIsDark(): Boolean {
        rule.waitForIdle()
        // Samples a pixel at the horizontal centre, 10 px above the bottom edge, so the background
        // is measured without relying on a component.
        val pixel = rule.activity.snapshot().let { it.getPixel(it.width / 2, it.height - 10) }
        // Luminance under 0.2 counts as dark.
        return android.graphics.Color.luminance(pixel) < 0.2f
    }

    @Test fun themeAndUiLanguageAreAppliedAndKeptAcrossStarts() {
        click("Settings")
        assertFalse(backgroundIsDark())
        chip("theme", "Dark")
        assertEquals("dark", vm.themeMode.value)
        assertTrue(backgroundIsDark())
        chip("ui_lang", "中文")
        waitShows("笔记")
        assertTrue(shows("界面语言"))
        // A fresh view model reads only stored values, proving theme and language outlive the
        // activity.
        val restarted = NoteViewModel(app)
        assertEquals("dark", restarted.themeMode.value)
        assertEquals("zh", restarted.uiLanguage.value)
    }

    @Test fun chosenLanguagesAndStyleAreUsedByTheNextProcessing() {
        signIn(minutes = 5)
        click("Settings")
        chip("input_lang", "Japanese")
        chip("output_lang", "French")
        chip("style", "Summary")
        assertEquals("ja", vm.inputLanguage.value)
        importText("Short text.")
        // The prompt for the Summary style with French output is expected in the server's reply.
        waitShows("Organised as a hyper-focused concise summary, featuring a 2-sentence tl;dr and core power metrics in fr:", substring = true)
        assertEquals("fr", notes().single().language)
        assertEquals("summary", notes().single().style)
    }

    @Test fun customStylesAreAddedEditedSelectedDeletedAndKept() {
        signIn(minutes = 5)
        click("Settings")
        type("Name", "Haiku")
        type("Prompt", "three short lines")
        click("Add")
        waitShows("Haiku")
        click("Edit")
        rule.onNodeWithText("three short lines").performTextReplacement("five short lines")
        // More than one Save button is on screen, so the first one, belonging to the edited style,
        // is clicked.
        rule.onAllNodesWithText("Save")[0].performClick()
        // A fresh view model confirms the edited prompt was stored.
        assertEquals("five short lines", NoteViewModel(app).customStyles.value.single().prompt)
        chip("style", "Haiku")
        importText("One. Two.")
        waitShows("Organised as five short lines:", substring = true)

        click("Settings")
        // Deleting the selected custom style is expected to fall back to "standard" and remove it
        // from storage as well.
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        waitFor { vm.customStyles.value.isEmpty() }
        assertEquals("standard", vm.selectedStyle.value)
        assertTrue(NoteViewModel(app).customStyles.value.isEmpty())
    }
}
