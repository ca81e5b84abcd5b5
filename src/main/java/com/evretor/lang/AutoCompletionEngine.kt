/*
 * Abstract base that must handle both text-added and text-removed editor events, and declares
 * nothing else.
 */
package com.evretor.lang

import com.evretor.editor.EditorView

abstract class AutoCompletionEngine : EditorView.OnTextAddedListener, EditorView.OnTextRemovedListener
