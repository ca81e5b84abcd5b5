/*
 * Plain holder of tokens and open and close regex lists; subclasses fill the lists in their init
 * blocks.
 */
package com.evretor.lang

open class Syntax {
    val tokens: ArrayList<String> = ArrayList()
    val openPatterns: ArrayList<Regex> = ArrayList()
    val closePatterns: ArrayList<Regex> = ArrayList()

}
