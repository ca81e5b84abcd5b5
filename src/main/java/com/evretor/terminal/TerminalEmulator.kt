/*
 * Characters given to append pass one at a time through a small state machine (normal, escape,
 * CSI, OSC, charset) that moves the cursor, edits the screen grid or writes a printable character.
 * The screen is an array of fixed-width char rows; a line leaving the top on a line feed or a
 * resize is trimmed and pushed onto the scrollback. append, line, resize and scrollbackSize are
 * synchronized on the emulator, so the reading thread can feed output while the view draws, and
 * the view holds the same lock across a whole frame.
 */
package com.evretor.terminal

/**
 * The screen of a terminal: a grid of characters with a cursor, and the lines that scrolled off its
 * top. It is fed with a program's output and follows the VT100/xterm controls that shells and
 * line editors use; colours and modes are ignored.
 */
class TerminalEmulator(columns: Int, rows: Int) {
    var columns = columns
        private set
    var rows = rows
        private set
    var cursorRow = 0
        private set
    var cursorColumn = 0
        private set
    /**
     * Each row holds exactly columns chars, padded with spaces; line() trims the padding.
     */
    private var screen = Array(rows) { blank(columns) }
    /** Lines scrolled off the top, oldest first. */
    private val scrollback = ArrayList<String>()
    /**
     * One of the companion constants, telling what the next character means.
     */
    private var state = NORMAL
    /**
     * Parameter characters of the CSI sequence in progress, gathered until its final character
     * arrives.
     */
    private val params = StringBuilder()
    /**
     * Position stored by ESC 7 and restored by ESC 8.
     */
    private var savedRow = 0
    private var savedColumn = 0

    val scrollbackSize: Int
        @Synchronized get() = scrollback.size

    /**
     * The text of a line: 0 until [rows] are the screen's, negative ones go back into the lines
     * that scrolled off.
     */
    @Synchronized
    fun line(row: Int): String = when {
        row >= 0 -> String(screen[row]).trimEnd()
        // With 5 lines stored, row -1 reads index 4 (the newest) and row -5 index 0; row -6 and
        // earlier give "".
        scrollback.size + row >= 0 -> scrollback[scrollback.size + row]
        else -> ""
    }

    @Synchronized
    fun append(text: CharArray, start: Int, length: Int) {
        // state and params persist between calls, so an escape sequence split across two reads
        // still parses.
        for (i in start until start + length) process(text[i])
    }

    /**
     * Sets a new size. Rows that would push the cursor off the bottom go to the scrollback.
     */
    @Synchronized
    fun resize(columns: Int, rows: Int) {
        if (columns == this.columns && rows == this.rows) return
        // shift is how many rows the cursor would sit below the new bottom; with the cursor on row
        // 20 and 10 new rows, shift is 11, old rows 0 to 10 go to the scrollback, old row 11
        // becomes row 0 and the cursor lands on row 9.
        val shift = maxOf(0, cursorRow - (rows - 1))
        for (r in 0 until shift) scrollback.add(String(screen[r]).trimEnd())
        screen = Array(rows) { r ->
            val line = blank(columns)
            // Old rows are cut or space-padded to the new width; new rows past the old screen stay
            // blank.
            if (r + shift < this.rows) screen[r + shift].copyInto(line, 0, 0, minOf(columns, this.columns))
            line
        }
        cursorRow -= shift
        // cursorColumn may equal columns, the pending-wrap position, and keeps it.
        cursorColumn = minOf(cursorColumn, columns)
        this.columns = columns
        this.rows = rows
    }

    private fun process(c: Char) {
        // In the normal state, tab from column 9 goes to 16, capped at the last column, and
        // backspace from the pending-wrap position (column == columns) lands on columns - 2; other
        // control characters below space are dropped.
        when (state) {
            ESCAPE -> escape(c)
            // Digits and the separator and prefix characters collect in params; any other
            // character ends the sequence as its final character.
            CSI -> if (c in '0'..'9' || c == ';' || c == '?' || c == '>' || c == '=') {
                params.append(c)
            } else {
                state = NORMAL
                // Sequences whose parameters start with '?', '>' or '=' end without effect; the
                // others run.
                if (params.isEmpty() || params[0] in '0'..';') csi(c)
            }
            // OSC text is skipped until BEL, or until ESC, whose following character is then
            // handled as an escape.
            OSC -> if (c == '\u0007') state = NORMAL else if (c == '\u001b') state = ESCAPE
            // The character after ESC ( or ESC ) names a character set and is ignored.
            CHARSET -> state = NORMAL
            else -> when (c) {
                '\u001b' -> state = ESCAPE
                '\r' -> cursorColumn = 0
                '\n', '\u000b', '\u000c' -> lineFeed()
                '\b' -> cursorColumn = maxOf(0, minOf(cursorColumn, columns - 1) - 1)
                '\t' -> cursorColumn = minOf(columns - 1, (cursorColumn / 8 + 1) * 8)
                else -> if (c >= ' ') put(c)
            }
        }
    }

    private fun put(c: Char) {
        // The cursor waits past the last column until a character needs the next line.
        if (cursorColumn >= columns) {
            cursorColumn = 0
            lineFeed()
        }
        // After writing in the last column, cursorColumn equals columns: the pending-wrap
        // position.
        screen[cursorRow][cursorColumn++] = c
    }

    private fun lineFeed() {
        if (cursorRow < rows - 1) {
            cursorRow++
            return
        }
        // The top row is saved before deleteLines drops it; once the scrollback passes
        // MAX_SCROLLBACK the oldest line is removed.
        scrollback.add(String(screen[0]).trimEnd())
        if (scrollback.size > MAX_SCROLLBACK) scrollback.removeAt(0)
        deleteLines(0, 1)
    }

    private fun escape(c: Char) {
        // Most escapes are a single character, so the state returns to NORMAL unless the character
        // opens a longer sequence below.
        state = NORMAL
        when (c) {
            '[' -> {
                params.setLength(0)
                state = CSI
            }
            ']' -> state = OSC
            '(', ')' -> state = CHARSET
            '7' -> {
                savedRow = cursorRow
                savedColumn = cursorColumn
            }
            '8' -> {
                // The restored position is clamped because a resize may have shrunk the screen
                // since ESC 7.
                cursorRow = minOf(savedRow, rows - 1)
                cursorColumn = minOf(savedColumn, columns - 1)
            }
            'M' -> if (cursorRow > 0) cursorRow-- else insertLines(0, 1)
            'c' -> {
                // ESC c clears the scrollback as well as the screen and homes the cursor.
                scrollback.clear()
                erase(0, 0, rows - 1, columns)
                cursorRow = 0
                cursorColumn = 0
            }
        }
    }

    private fun csi(c: Char) {
        // Empty or non-numeric parameters count as 0: "5;" gives [5, 0] and no parameters give
        // [0]; n is at least 1, so a missing or zero count means one.
        val args = params.split(';').map { it.toIntOrNull() ?: 0 }
        val n = maxOf(1, args[0])
        // Editing commands treat the pending-wrap position as the last column.
        val column = minOf(cursorColumn, columns - 1)
        when (c) {
            'A' -> cursorRow = maxOf(0, cursorRow - n)
            'B' -> cursorRow = minOf(rows - 1, cursorRow + n)
            'C' -> cursorColumn = minOf(columns - 1, column + n)
            'D' -> cursorColumn = maxOf(0, column - n)
            'G', '`' -> cursorColumn = minOf(columns - 1, n - 1)
            'd' -> cursorRow = minOf(rows - 1, n - 1)
            'H', 'f' -> {
                cursorRow = minOf(rows - 1, n - 1)
                // ESC[5;10H puts the cursor on row 4, column 9, converting from 1-based; a missing
                // column gives 0.
                cursorColumn = minOf(columns - 1, maxOf(1, args.getOrElse(1) { 1 }) - 1)
            }
            'J' -> when (args[0]) {
                // Mode 0 erases from the cursor to the end, 1 from the start through the cursor,
                // and any other mode the whole screen, with 3 also clearing the scrollback.
                0 -> erase(cursorRow, column, rows - 1, columns)
                1 -> erase(0, 0, cursorRow, column + 1)
                else -> {
                    erase(0, 0, rows - 1, columns)
                    if (args[0] == 3) scrollback.clear()
                }
            }
            'K' -> when (args[0]) {
                0 -> erase(cursorRow, column, cursorRow, columns)
                1 -> erase(cursorRow, 0, cursorRow, column + 1)
                else -> erase(cursorRow, 0, cursorRow, columns)
            }
            'X' -> erase(cursorRow, column, cursorRow, minOf(columns, column + n))
            'P' -> {
                val line = screen[cursorRow]
                // With 80 columns, the cursor at 10 and n = 3, chars 13 to 79 move to 10 to 76 and
                // 77 to 79 are blanked.
                line.copyInto(line, column, minOf(columns, column + n), columns)
                line.fill(' ', maxOf(column, columns - n), columns)
            }
            '@' -> {
                val line = screen[cursorRow]
                // Characters from the cursor shift right by n and those pushed past the last
                // column are lost; the gap is then blanked.
                line.copyInto(line, minOf(columns, column + n), column, maxOf(column, columns - n))
                line.fill(' ', column, minOf(columns, column + n))
            }
            'L' -> insertLines(cursorRow, n)
            'M' -> deleteLines(cursorRow, n)
        }
    }

    /** Blanks from (row1, column1) up to (row2, column2), the end excluded. */
    private fun erase(row1: Int, column1: Int, row2: Int, column2: Int) {
        for (r in row1..row2) {
            // The first row starts at column1 and the last stops before column2; rows between are
            // blanked whole, and row1 == row2 blanks one span.
            screen[r].fill(' ', if (r == row1) column1 else 0, if (r == row2) column2 else columns)
        }
    }

    private fun insertLines(row: Int, n: Int) {
        for (i in 0 until minOf(n, rows - row)) {
            // Each pass moves the rows from row down by one and blanks row; the bottom row is
            // lost, not saved to the scrollback.
            System.arraycopy(screen, row, screen, row + 1, rows - row - 1)
            screen[row] = blank(columns)
        }
    }

    private fun deleteLines(row: Int, n: Int) {
        for (i in 0 until minOf(n, rows - row)) {
            // Each pass moves the rows below row up by one and blanks the bottom row; the count is
            // capped at the rows from row down.
            System.arraycopy(screen, row + 1, screen, row, rows - row - 1)
            screen[rows - 1] = blank(columns)
        }
    }

    companion object {
        private const val NORMAL = 0
        private const val ESCAPE = 1
        private const val CSI = 2
        private const val OSC = 3
        private const val CHARSET = 4
        private const val MAX_SCROLLBACK = 2000

        private fun blank(columns: Int) = CharArray(columns) { ' ' }
    }
}
