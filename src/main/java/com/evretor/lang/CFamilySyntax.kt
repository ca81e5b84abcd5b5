/*
 * Adds C-style openers and closers: braces, a trailing if/else/for/while/do header without a
 * brace, and an unclosed case or default label.
 */
package com.evretor.lang

open class CFamilySyntax : Syntax() {

    init {
        this.openPatterns.add(Regex("\\{"))
        this.closePatterns.add(Regex("\\}"))
        this.openPatterns.add(Regex("\\b(?:if|else|for|while|do)\\b(?:\\(.*?\\))?(?=[^\\{\\;]*\\z)"))
        this.openPatterns.add(Regex("(?:case|default)(?!.*?\\{)(?!(?:.|\n)*?(?:\\}|break|case|default|return|continue|throw))"))
    }
}
