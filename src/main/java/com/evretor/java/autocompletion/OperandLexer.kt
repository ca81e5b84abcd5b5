/*
 * Finds the expression chain that ends at the cursor and splits it into operands. findOperand
 * scans backwards from the cursor over word characters, dots and whitespace, jumping over bracket
 * groups. It then collapses whitespace and removes leading keywords. splitOperands cuts the result
 * at dots outside parentheses. A leading new expression is kept as one operand, and each index
 * becomes its own operand.
 */
package com.evretor.java.autocompletion

import com.evretor.editor.findEnclosingStart
import com.evretor.editor.findMatchingParen
import com.evretor.editor.lastMatchBefore
import java.util.Stack

object OperandLexer {

    fun splitOperands(splitPoint: Int, text: String): List<String> {
        // Turning [ into .[ makes an index its own operand, so a[0].b splits into a, [0] and b.
        var operand = findOperand(splitPoint, text).replace("[", ".[")
        val operands = Stack<String>()
        var working = StringBuilder()
        var position = 0

        if (operand.matches("new .*".toRegex())) {
            // The constructor operand runs up to the first ) in the operand.
            val constructorEnd = operand.indexOf(')') + 1
            val constructor = operand.substring(0, constructorEnd)
            operands.push(constructor)
            operand = operand.substring(constructorEnd)
        }

        while (position < operand.length) {
            val c = operand[position]
            if (c == '.') {
                operands.push(working.toString())
                working = StringBuilder()
            } else if (c == '(') {
                // A parenthesised group is copied whole, so dots inside arguments do not split:
                // a(b.c).d gives a(b.c) and d. With no matching paren, the rest is kept and
                // splitting stops.
                val end = findMatchingParen(position, operand)
                if (end == -1) {
                    working.append(operand.substring(position))
                    break
                }
                working.append(operand.substring(position, end + 1))
                position = end
            } else {
                working.append(c)
            }
            position++
        }

        // The last piece is pushed even when empty, so foo. gives foo and an empty operand.
        operands.push(working.toString())

        // The Stack is returned as a List, in order from left to right.
        return operands
    }

    private fun findOperand(splitPoint: Int, text: String): String {
        var out = splitPoint - 1
        while (true) {
            // A ) jumps back past its matching ( only when nothing but whitespace lies between it
            // and the next dot. A ] always jumps back past its [.
            var boundary = if (text[out] == ')') {
                if (text.indexOf('.', out) != -1 && text.substring(
                        out + 1, text.indexOf('.', out)
                    ).matches("\\s*".toRegex())
                ) {
                    findEnclosingStart("()", out, text) - 1
                } else out
            } else if (text[out] == ']') {
                findEnclosingStart("[]", out, text) - 1
            } else out
            // The boundary becomes the position lastMatchBefore gives for a character that is not
            // a word character, dot or whitespace.
            boundary = lastMatchBefore(boundary + 1, "[^\\w\\.\\s]", text)
            // The scan stops once the boundary no longer moves.
            if (boundary == out) {
                out = boundary
                break
            }
            out = boundary
        }

        // The operand runs from just after the boundary up to the cursor
        var operand = text.substring(out + 1, splitPoint + 1)
        // Collapses runs of whitespace to one space, so foo .\n bar becomes foo . bar.
        operand = operand.replace("\\s+".toRegex(), " ").trim { it <= ' ' }
        if (!operand.startsWith("new ") &&
            !operand.startsWith("this.") &&
            !operand.startsWith("super.")
        ) {
            // Strips leading keywords, so return foo.ba becomes foo.ba. Operands starting with
            // new, this. or super. keep their first word.
            operand = operand.replaceFirst(
                ("^((?:abstract|assert|boolean|break|byte|case|catch|char|class|const"
                        + "|continue|default|do|double|else|enum|extends|final|finally|float|for|goto"
                        + "|if|implements|import|instanceof|int|interface|long|native|new|package"
                        + "|private|protected|public|return|short|static|strictfp|super|switch"
                        + "|synchronized|this|throw|throws|transient|try|void|volatile|while|true"
                        + "|false|null)\\b ?)+").toRegex(), ""
            )
        }
        // Prints each extracted operand to standard output.
        println("Unparsed $operand")
        return operand
    }
}
