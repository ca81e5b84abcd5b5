package com.evretor.terminal

/**
 * The colours a [TerminalView] draws with, as ARGB ints.
 */
class ColorScheme(val foreColor: Int, val backColor: Int)
