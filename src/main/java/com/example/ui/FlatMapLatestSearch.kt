/*
 * Turns a query into a note flow and re-emits its values into the collector.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class FlatMapLatestSearch(private val model: NoteViewModel) {
    suspend fun FlowCollector<Any?>.transform(it: Any?) {
        val query = it as String
        // Blank queries, e.g. "  ", list all notes.
        val flowStr = if (query.isBlank()) {
            model.noteRepository.allNotes
        } else {
            model.noteRepository.searchNotes(query)
        }
        emitAll(flowStr)
    }
}
