package com.evretor.editor

import java.util.regex.Pattern

/**
 * A colour for the matches of a pattern. Two highlights with the same pattern are equal, so adding
 * one again with another colour replaces the old one.
 */
class Highlight(val color: Int, val pattern: Pattern) {

    override fun equals(other: Any?) = other is Highlight && other.pattern.pattern() == pattern.pattern()

    override fun hashCode() = pattern.pattern().hashCode()
}
