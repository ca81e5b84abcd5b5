/*
 * Helpers for an editor that find line starts, regex matches, matching bracket pairs and
 * separators outside bracketed regions, and that remove comments or blank string literals in
 * source text. The search functions take the bracket pair as a two-character string, opening char
 * first. They build on findEnclosingEnd to skip whole enclosed regions. An unclosed opening char
 * hides everything after it. Functions taking a CharSequence return new values, while those taking
 * an Editable change it in place.
 */
package com.evretor.editor

import android.text.Editable
import java.util.regex.Matcher
import java.util.regex.Pattern

/*
  Just a bunch of useful functions.
 */

private val multiLineCommentPattern = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL)
private val singleLineCommentPattern = Pattern.compile("//[^\\n]*")

fun lineOffset(line: Int, text: CharSequence): Int {
    if (line <= 1) return 0
    var currentLine = 1
    var lineStart = -1
    
    val m = Pattern.compile("\n").matcher(text)
    while (m.find()) {
        currentLine++
        if (currentLine == line) {
            lineStart = m.start() + 1
            break
        }
    }
    return lineStart
}

/**
 * Counts newlines at or before offset, giving a 0-based line, so in "ab\ncd" offsets 2 and 3 both
 * give 1; a newline belongs to the line it starts.
 */
fun lineOfOffset(offset: Int, text: CharSequence): Int {
    var line = 0
    val m = Pattern.compile("\n").matcher(text)
    while (m.find()) {
        if (m.start() <= offset) line++
        else return line
    }
    return line
}

/**
 * Matches are visited in order, so the scan stops at the first one starting at or after offset.
 */
fun lastMatchBefore(offset: Int, regex: String, text: CharSequence): Int {
    val m = Pattern.compile(regex).matcher(text)
    var lastMatch = -1
    while (m.find()) {
        if (m.start() < offset) {
            lastMatch = m.start()
        } else {
            break
        }
    }
    return lastMatch
}

/**
 * Continues from the matcher's current state, then leaves it positioned on the last match starting
 * before offset, or reset when there is none, so the caller can read start(), end() and group()
 * from it.
 */
fun seekLastMatchBefore(offset: Int, matcher: Matcher) {
    var lastMatch = -1
    while (matcher.find()) {
        if (matcher.start() < offset) {
            lastMatch = matcher.start()
        } else {
            break
        }
    }
    if (lastMatch != -1) {
        matcher.find(lastMatch)
    } else {
        matcher.reset()
    }
}

/**
 * The char at offset must be the closing one; depth counts closers minus openers while walking
 * back, so in "(a(b))" offset 5 reaches depth 2, falls back to 0 at index 0 and returns 0.
 */
fun findEnclosingStart(enclosers: String, offset: Int, text: CharSequence): Int {
    if(enclosers.length != 2) throw IllegalArgumentException("Pass two matching enclosers")
    var depth = 0
    val s = enclosers[0]
    val e = enclosers[1]
    
    if(text[offset] != e) throw IllegalArgumentException("The char at the passed position should be $e")
    
    for(i in offset downTo 0) {
        when {
            text[i] == s -> depth-- // Decrease depth
            text[i] == e -> depth++ // Increase depth
        }
        // When depth returns to zero here we have found
        // the matching opening bracket
        if(depth == 0) return i
    }
    return -1
}

/**
 * Mirror of findEnclosingStart walking forward from an opener; in "(a)b" offset 0 returns 2, and
 * an unbalanced opener returns -1.
 */
fun findEnclosingEnd(enclosers: CharSequence, offset: Int, text: CharSequence): Int {
    if(enclosers.length != 2) throw IllegalArgumentException("Pass two matching enclosers")
    var depth = 0
    val s = enclosers[0]
    val e = enclosers[1]
    
    if(text[offset] != s) throw IllegalArgumentException("The char at the passed position should be $s")
    
    val len = text.length
    for(i in offset until len) {
        when {
            text[i] == s -> depth++   // Increase depth
            text[i] == e -> depth--   // Decrease depth
        }
        // When depth returns to zero here we have found
        // the matching closing bracket
        if(depth == 0) return i
    }
    return -1
}

/**
 * Splits on regex matches that lie outside regions enclosed by the ignore pair; "a,(b,c),d" with
 * "," and "()" gives "a", "(b,c)", "d". Text with no match at all comes back as one piece.
 */
fun splitOutsideIgnored(text: CharSequence, pattern: String, ignore: String): Array<String> {
    if(ignore.length != 2) throw IllegalArgumentException("Pass two matching enclosers to ignore")
    val start = ignore[0]
    val matcher = Pattern.compile(pattern).matcher(text)
    val out = ArrayList<String>()
    if(!matcher.find()) {
        out.add(text.toString())
        return out.toTypedArray()
    }
    var prevEnd = 0
    var i = 0
    while(i < text.length) {
        if(text[i] == start) {
            i = findEnclosingEnd(ignore, i, text) // Advancing i to the position of closing bracket
            if(i == -1) i = text.length - 1 // An unclosed bracket encloses the rest of the text
            i++ // Next char
            
            continue
        } else {
            // When i has passed the current match, that match was inside a skipped region, so a
            // new search from i is made; failing that, the rest is the last piece.
            if(i <= matcher.start() || matcher.find(i)) {
                if(i == matcher.start()) {
                    out.add(text.subSequence(prevEnd, i).toString())
                    prevEnd = matcher.end()
                    if(matcher.find(prevEnd)) {
                        // The i++ below brings i to prevEnd, where scanning resumes after the
                        // separator.
                        i = prevEnd - 1
                    } else {
                        out.add(text.subSequence(prevEnd, text.length).toString())
                        break
                    }
                }
            } else {
                out.add(text.subSequence(prevEnd, text.length).toString())
                break
            }
        }
        i++
    }
    // Only an enclosed region reaching the end of the text ends the loop without a break.
    if(i >= text.length) out.add(text.subSequence(prevEnd, text.length).toString())
    return out.toTypedArray()
}

// Returns the position of the ')' at which the parentheses
// found from offset on are balanced again, or -1
fun findMatchingParen(offset: Int, text: CharSequence): Int {
    // Depth starts at zero and the first parenthesis found from offset opens the count, so for
    // "f(a(b))" and offset 1 the depths run 1, 2, 1, 0 and 6 is returned.
    val matcher = Pattern.compile("\\(|\\)").matcher(text)
    var depth = 0
    var from = offset
    while(matcher.find(from)) {
        if(matcher.group() == "(") {
            depth++
        } else {
            depth--
        }
        from = matcher.end()
        if(depth == 0) return matcher.start()
    }
    return -1
}

/**
 * Counts commas outside parentheses, so "a, f(b, c), d" gives 2 and text with no comma gives 0.
 */
fun countArguments(text: CharSequence): Int {
    var ind = indexOfCharIgnoring(',', text, "()")
    var count = 0
    while(ind != -1) {
        count ++
        ind = indexOfIgnoringFrom(",", text, "()", ind + 1)
    }
    return count
}

fun indexOfChar(c: Char, offset: Int, text: CharSequence): Int {
    val len = text.length
    for(i in offset until len) {
        if(text[i] == c) {
            return i
        }
    }
    return -1
}

fun indexOfRegex(regex: Regex, offset: Int, text: CharSequence): Int {
    val matcher = regex.toPattern().matcher(text)
    if(matcher.find(offset)) {
        return matcher.start()
    }
    return -1
}

fun indexOfCharIgnoring(c: Char, text: CharSequence, ignore: CharSequence): Int {
    return indexOfIgnoring(c.toString(), text, ignore)
}

fun indexOfIgnoring(substring: String, text: CharSequence, ignore: CharSequence): Int {
    return indexOfIgnoringFrom(substring, text, ignore, 0)
}

/**
 * The substring is matched literally, not as a regex, and the result is its first start at or
 * after from that lies outside any enclosed region, or -1.
 */
fun indexOfIgnoringFrom(substring: String, text: CharSequence, ignore: CharSequence, from: Int): Int {
    if(ignore.length != 2) throw IllegalArgumentException("Pass two matching enclosers to ignore")
    val start = ignore[0]
    
    // Scanning starts at zero rather than at from, so a search starting inside a region still sees
    // that region and skips the matches in it.
    var i = 0
    val matcher = Pattern.compile(substring, Pattern.LITERAL).matcher(text)
    if(!matcher.find(from)) {
        return -1
    }
    var next = matcher.start()
    while(i < text.length) {
        when {
            text[i] == start -> {
                i = findEnclosingEnd(ignore, i, text)
                if(i == -1) i = text.length - 1 // An unclosed bracket encloses the rest of the text
                i++
            }
            i == next -> {
                return i
            }
            // The candidate was jumped over inside a region, so the next match from i is taken; if
            // it starts later the loop steps i up to it.
            i > next -> {
                if(!matcher.find(i)) return -1
                next = matcher.start()
                if(next == i) return next
            }
            else -> i++
        }
    }
    return -1
}

/**
 * Scans backwards including offset itself, which must lie inside the text.
 */
fun lastIndexOfChar(c: Char, offset: Int, text: CharSequence): Int {
    for(i in offset downTo 0) {
        if(text[i] == c) {
            return i
        }
    }
    return -1
}

fun CharSequence.repeatText(count: Int): CharSequence {
    val builder = StringBuilder()
    for(i in 0 until count) {
        builder.append(this)
    }
    return builder.toString()
}

fun removeSuffix(text: CharSequence, rhs: CharSequence): CharSequence {
    if(text.endsWith(rhs))
        return text.subSequence(0, text.length - rhs.length)
    return text
}

fun withoutComments(text: CharSequence): CharSequence {
    val withoutBlockComments = multiLineCommentPattern.matcher(text).replaceAll("")
    return singleLineCommentPattern.matcher(withoutBlockComments).replaceAll("")
}

fun stripComments(text: Editable) {
    while (true) {
        // A new matcher is built each pass because the previous one was made before the text was
        // changed by delete; each search restarts at 0.
        val ml = multiLineCommentPattern.matcher(text)
        if (ml.find(0)) {
            text.delete(ml.start(), ml.end())
        } else {
            break
        }
    }
    while (true) {
        val sl = singleLineCommentPattern.matcher(text)
        if (sl.find(0)) {
            text.delete(sl.start(), sl.end())
        } else {
            break
        }
    }
}

fun blankStringLiterals(text: Editable) {
    // Each pass searches on from the end of the last replacement, so the loop does not rewrite its
    // own output.
    val pattern = Pattern.compile("\".*?\"|'.+?'")
    var from = 0
    while(true) {
        val matcher = pattern.matcher(text)
        if(!matcher.find(from)) return
        if(text[matcher.start()] == '"')
            text.replace(matcher.start(), matcher.end(), "\"\"")
        else
            text.replace(matcher.start(), matcher.end(), "'?'")
        // After the replace, the char at start is the replacement's own quote, so from skips its
        // length: 2 for "" or 3 for '?', e.g. "abc" at offset 4 gives from 6.
        from = matcher.start() + if(text[matcher.start()] == '"') 2 else 3
    }
}

// Replaces double-quoted literals with "" and
// single-quoted literals with '?'
fun maskStringLiterals(text: CharSequence): CharSequence {
    // An empty "" literal matches as it is, so its closing quote cannot open a match.
    var s: CharSequence = text.replace(Regex("\".*?\""), "\"\"")
    // Double-quoted literals are masked first, so an apostrophe inside one, as in "it's", is gone
    // before the single-quote pass.
    return s.replace(Regex("'.+?'"), "'?'")
}

/**
 * Needs a semicolon, so "package a.b ;" gives "a.b" with trailing spaces dropped, and text without
 * such a statement gives "default".
 */
fun getPackageName(text: CharSequence): String {
    val packageMatcher =
            Pattern.compile("package +(.*?) *;").matcher(text)
    return if (packageMatcher.find()) packageMatcher.group(1) else "default"
}

fun getClassName(text: CharSequence): String? {
    // Takes the first word after "class" and its spaces, so "class Foo<T>" gives "Foo"; null when
    // none is found.
    val classMatcher = Pattern.compile("class +(.+?)\\b").matcher(text)
    return if(classMatcher.find()) classMatcher.group(1) else null
}

fun getParentPackage(fqname: String): String? {
    // Returns all but the last segment, so "a.b.c" gives "a.b". A name with no dot gives null.
    return if(fqname.indexOf('.') != -1)
            fqname.substring(0, fqname.lastIndexOf('.'))
            else
            null
}
