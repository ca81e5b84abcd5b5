/*
 * Lets a holder report whether its content has been saved.
 */
package com.evretor.app.util

interface Savable {
    fun isSaved(): Boolean
}
