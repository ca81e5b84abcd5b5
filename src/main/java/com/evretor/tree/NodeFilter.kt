/*
 * A predicate deciding which children NodeAdapter loads; rejected ones are dropped.
 */
package com.evretor.tree

abstract class NodeFilter {
    abstract fun accept(node: Node): Boolean
}
