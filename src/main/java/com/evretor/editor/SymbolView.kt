package com.evretor.editor

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The column of symbols (problems, breakpoints) beside the line numbers. Symbols of one icon on a
 * line share one SymbolImageView; symbols move with the lines as lines are inserted and removed.
 */
class SymbolView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    data class Symbol(val icon: Int, val color: Int, val data: Any? = null)

    class SymbolImageView(context: Context, val icon: Int, val symbols: List<Symbol>) : ImageView(context)

    interface OnSymbolClickListener {
        fun onSymbolClick(view: SymbolImageView, line: Int)
    }

    private val symbols = sortedMapOf<Int, MutableList<Symbol>>()
    private var listener: OnSymbolClickListener? = null
    internal var lineHeight = 0
        set(value) {
            field = value
            refresh()
        }

    fun setOnSymbolClickListener(listener: OnSymbolClickListener?) {
        this.listener = listener
    }

    fun addSymbol(symbol: Symbol, line: Int) {
        symbols.getOrPut(line) { ArrayList() }.add(symbol)
        refresh()
    }

    /** Removes the symbol from its line, or from the line it has moved to since. */
    fun removeSymbol(symbol: Symbol, line: Int) {
        val list = symbols[line]?.takeIf { symbol in it } ?: symbols.values.firstOrNull { symbol in it } ?: return
        list.remove(symbol)
        symbols.values.removeAll { it.isEmpty() }
        refresh()
    }

    fun hasSymbol(symbol: Symbol, line: Int) = symbols[line]?.contains(symbol) == true

    fun addProblemSymbol(icon: Int, color: Int, problem: Any, line: Int) = addSymbol(Symbol(icon, color, problem), line)

    /**
     * Moves the symbols of the lines from `from` on by delta lines; on removal (a negative delta)
     * the symbols of removed lines join line from - 1.
     */
    internal fun moveLines(from: Int, delta: Int) {
        if (delta == 0) return
        val moved = symbols.tailMap(from).toList()
        for ((line, _) in moved) symbols.remove(line)
        for ((line, list) in moved) symbols.getOrPut(maxOf(line + delta, from - 1)) { ArrayList() }.addAll(list)
        refresh()
    }

    private fun refresh() {
        removeAllViews()
        val size = lineHeight
        var columns = 0
        for ((line, list) in symbols) {
            val groups = list.groupBy { it.icon }
            columns = maxOf(columns, groups.size)
            var column = 0
            for ((icon, group) in groups) {
                val view = SymbolImageView(context, icon, group)
                view.setImageResource(icon)
                view.setColorFilter(group.first().color)
                view.setOnClickListener { listener?.onSymbolClick(view, line) }
                addView(view, LayoutParams(size, size).apply {
                    topMargin = line * size
                    leftMargin = column++ * size
                })
            }
        }
        layoutParams?.let {
            it.width = columns * size
            layoutParams = it
        }
    }
}
