/*
 * Orders completion nodes by kind: packages first, then fields, then methods, then all other
 * kinds. Nodes of the same runtime class, or of two other kinds, are ordered by name, ignoring
 * case.
 */
package com.evretor.java.autocompletion

import com.evretor.java.index.JavaField
import com.evretor.java.index.JavaMethod
import com.evretor.java.index.JavaNode
import com.evretor.java.index.JavaPackage
import java.io.Serializable

class NodeComparator : Serializable, Comparator<JavaNode> {

    companion object {
        private const val serialVersionUID: Long = 0L
    }

    override fun compare(lhs: JavaNode, rhs: JavaNode): Int =
        if (lhs.javaClass == rhs.javaClass) {
            // Names that differ only in case, such as count and Count, compare as 0.
            String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName())
        } else if (lhs is JavaPackage) {
            -1
        } else if (rhs is JavaPackage) {
            1
        } else if (lhs is JavaField) {
            -1
        } else if (rhs is JavaField) {
            1
        } else if (lhs is JavaMethod) {
            -1
        } else if (rhs is JavaMethod) {
            1
        } else {
            String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName())
        }

}
