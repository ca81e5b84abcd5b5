package com.evretor.java.index

/**
 * A mergeable java object
 */
interface Mergeable {

    /**
     * Merge two objects
     */
    fun merge(obj: Any)
}
