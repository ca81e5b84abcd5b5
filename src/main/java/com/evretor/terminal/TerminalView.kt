/*
 * Draws the session emulator's lines with a monospace paint, one text row per line height, and
 * sizes the emulator from the view size divided by the character cell. Key events and the soft
 * keyboard's InputConnection both go through type(), which ends any scroll back, applies a pending
 * Ctrl and writes to the session. The session's onUpdate hook, called on the reading thread, only
 * posts a redraw, and onDraw reads the emulator under its lock so a frame never shows a
 * half-processed chunk of output.
 */
package com.evretor.terminal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/**
 * Shows the screen of a [TermSession] as a grid of characters and types the keys pressed on it
 * into the session. Dragging scrolls back through the lines that went off the screen.
 */
class TerminalView(context: Context, val session: TermSession, metrics: DisplayMetrics?) : View(context) {
    /**
     * With no metrics given, the device's own metrics convert sp to pixels.
     */
    private val metrics = metrics ?: context.resources.displayMetrics
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var scheme = ColorScheme(Color.WHITE, Color.BLACK)
    private var keyboardEnabled = true
    private var ctrl = false
    private var paused = false
    /**
     * Measured from "M"; with the monospace typeface this is the width of every character cell.
     */
    private var charWidth = 0f
    private var lineHeight = 0f
    /** How many lines the view is scrolled back. */
    private var scrolledBack = 0
    /**
     * Drag distance not yet making a whole line, carried into the next scroll event so slow drags
     * still scroll.
     */
    private var scrollRest = 0f

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (keyboardEnabled) {
                requestFocus()
                val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.showSoftInput(this@TerminalView, 0)
            }
            return false
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (lineHeight <= 0) return false
            // distanceY is negative when the finger moves down, so a downward drag adds lines;
            // with lineHeight 20 a 50 px drag scrolls back 2 lines and keeps 10 px.
            scrollRest -= distanceY
            val lines = (scrollRest / lineHeight).toInt()
            scrollRest -= lines * lineHeight
            // Clamped between the live screen (0) and the oldest stored line.
            scrolledBack = (scrolledBack + lines).coerceIn(0, session.emulator.scrollbackSize)
            invalidate()
            return true
        }
    })

    init {
        paint.typeface = Typeface.MONOSPACE
        isFocusable = true
        isFocusableInTouchMode = true
        setTextSize(13)
        // onUpdate runs on the reading thread, hence postInvalidate; while paused the output still
        // reaches the emulator, and onResume redraws it.
        session.onUpdate = { if (!paused) postInvalidate() }
    }

    fun setColorScheme(colorScheme: ColorScheme) {
        scheme = colorScheme
        invalidate()
    }

    /**
     * Sets the text size in sp; the number of columns and rows follows it.
     */
    fun setTextSize(size: Int) {
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size.toFloat(), metrics)
        charWidth = paint.measureText("M")
        lineHeight = paint.fontSpacing
        // Called from init before layout, when resizeScreen does nothing; onSizeChanged sizes the
        // emulator once the view has a size.
        resizeScreen()
        invalidate()
    }

    /**
     * With the keyboard off the view only shows output.
     */
    fun setKeyboardEnabled(enabled: Boolean) {
        keyboardEnabled = enabled
    }

    /**
     * The next character typed is sent as a control character.
     */
    fun pressCtrl() {
        ctrl = true
    }

    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
        invalidate()
    }

    private fun resizeScreen() {
        if (width > 0 && height > 0 && charWidth > 0 && lineHeight > 0)
            // Before layout the size is 0 and nothing happens; at least one column and row are
            // kept however small the view.
            session.emulator.resize(maxOf(1, (width / charWidth).toInt()), maxOf(1, (height / lineHeight).toInt()))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resizeScreen()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(scheme.backColor)
        paint.color = scheme.foreColor
        val emulator = session.emulator
        synchronized(emulator) {
            // scrolledBack can exceed scrollbackSize after the scrollback is cleared, so it is
            // clamped here.
            val scroll = minOf(scrolledBack, emulator.scrollbackSize)
            for (row in 0 until emulator.rows) {
                // With scroll 3 the top row shows scrollback line -3; the baseline is the row's
                // top minus ascent, which is negative.
                canvas.drawText(emulator.line(row - scroll), 0f, row * lineHeight - paint.ascent(), paint)
            }
            // Scrolling back moves the cursor down; it is hidden once it falls below the last row.
            val cursorRow = emulator.cursorRow + scroll
            if (cursorRow < emulator.rows) {
                // A cursor at the pending-wrap position is drawn in the last column, as a
                // half-transparent box.
                val x = minOf(emulator.cursorColumn, emulator.columns - 1) * charWidth
                paint.alpha = 0x80
                canvas.drawRect(x, cursorRow * lineHeight, x + charWidth, (cursorRow + 1) * lineHeight, paint)
                paint.alpha = 0xff
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        // The gesture detector sees every event, but the return value is the View's own.
        return super.onTouchEvent(event)
    }

    override fun onCheckIsTextEditor(): Boolean = keyboardEnabled

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // TYPE_NULL asks the keyboard for plain input without an editable buffer to compose
        // against; committed text is typed as it comes.
        outAttrs.inputType = InputType.TYPE_NULL
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                type(text.toString())
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Each character deleted before the cursor is sent as DEL (0x7f), the same as the
                // Backspace key.
                repeat(beforeLength) { type("\u007f") }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!keyboardEnabled) return super.onKeyDown(keyCode, event)
        val text = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "\u001b[A"
            KeyEvent.KEYCODE_DPAD_DOWN -> "\u001b[B"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "\u001b[C"
            KeyEvent.KEYCODE_DPAD_LEFT -> "\u001b[D"
            KeyEvent.KEYCODE_ENTER -> "\r"
            KeyEvent.KEYCODE_DEL -> "\u007f"
            KeyEvent.KEYCODE_FORWARD_DEL -> "\u001b[3~"
            KeyEvent.KEYCODE_TAB -> "\t"
            KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            else -> {
                // The character is looked up without Ctrl, so Ctrl+C yields 'c', and the ctrl flag
                // then makes type() turn it into a control character.
                val c = event.getUnicodeChar(event.metaState and KeyEvent.META_CTRL_MASK.inv())
                // Keys with no character go to the default handling.
                if (c == 0) return super.onKeyDown(keyCode, event)
                if (event.isCtrlPressed) ctrl = true
                String(Character.toChars(c))
            }
        }
        type(text)
        return true
    }

    private fun type(text: String) {
        // Typing returns the view to the live screen.
        scrolledBack = 0
        if (ctrl && text.isNotEmpty()) {
            ctrl = false
            val c = text[0]
            // 'c' becomes 3, '[' becomes 27 (ESC), ' ' becomes 0 and '?' becomes 0x7f; other
            // characters are sent unchanged, and only the first character is converted.
            val control = when (c) {
                in 'a'..'z' -> c - 'a' + 1
                in '@'..'_' -> c - '@'
                ' ' -> 0
                '?' -> 0x7f
                else -> c.code
            }
            session.write(control.toChar() + text.substring(1))
        } else {
            session.write(text)
        }
    }
}
