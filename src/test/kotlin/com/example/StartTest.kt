/*
 * Checks the first screen: the notes list and its controls show, and no notes exist.
 */
package com.example

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test fun opensOnTheNotesScreen() {
        waitShows("Record")
        assertTrue(shows("Search notes"))
        assertTrue(shows("Import audio"))
        assertTrue(vm.notes.value.isEmpty())
    }
}
