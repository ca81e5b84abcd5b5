/*
 * Tree window listing the members of the main class found in the editor's current text. refresh
 * parses the text with JavaParser into a CompilationUnit, turns that into a JavaSource, and roots
 * the tree at a FilteredClass wrapper. A parse failure or a missing main class becomes a
 * ParseException, which refresh reports with a toast. Clicking a Java node brings the editor
 * forward and moves its cursor to that node's offset. Members are ordered fields, constructors,
 * then methods, each by name ignoring case.
 */
package com.evretor.editor.java

import android.view.View
import android.widget.Toast
import com.github.javaparser.JavaParser
import com.github.javaparser.ast.CompilationUnit
import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.java.index.JavaClass
import com.evretor.java.index.JavaConstructor
import com.evretor.java.index.JavaField
import com.evretor.java.index.JavaMethod
import com.evretor.java.index.JavaNode
import com.evretor.java.index.JavaSource
import com.evretor.tree.Node
import com.evretor.tree.TreeWindow
import com.evretor.tree.getNode
import java.io.ByteArrayInputStream
import java.io.Serializable
import java.util.Comparator

public class JavaHierarchyWindow(@Transient private val editorWindow: JavaEditorWindow) : TreeWindow() {
	/**
	 * Kept from the last successful parse so clicks can map nodes to offsets; those offsets refer
	 * to the text as it was at that refresh.
	 */
	@Transient
	private var source: JavaSource? = null

	override fun init() {
		super.init()
		this.title = "Hierarchy"
		this.setRestorable(false)
		this.setComparator(JavaNodeComparator())
		this.refresh()
	}

	public fun parse(text: String)
	{
		val unit: CompilationUnit
		try {
			// Any failure from the parser, including Errors, is turned into ParseException so
			// refresh can handle a single type.
			unit = JavaParser.parse(ByteArrayInputStream(text.toByteArray()))
		} catch (e: Throwable) {
			throw ParseException()
		}
		val source = com.evretor.java.index.JavaParser().parse(unit, text)
		// When no main class is found, the exception leaves both source and the tree root from the
		// previous parse unchanged.
		val jc = source.mainClass ?: throw ParseException()
		this.source = source
		this.setRoot(FilteredClass(jc))
	}

	override fun onNodeClick(view: View) {
		val node = getNode(view)
		if (node is JavaNode) {
			// If the editor was closed, the user gets a toast and the cursor is not moved.
			if (!this.editorWindow.isOpen) {
				Toast.makeText(
					this.context,
					"The editor has been closed",
					Toast.LENGTH_LONG)
					.show()
				return
			}
			this.editorWindow.show()
			val c = this.source!!.getOffset(node)
			this.editorWindow.editorView.setCursorPosition(c)
		}
	}

	@UIAction(
		label = "Refresh")
	public fun refresh() {
		try {
			this.parse(this.editorWindow.text.toString())
		} catch (e: JavaHierarchyWindow.ParseException) {
			Toast.makeText(
				this.context,
				"Make sure the source code is syntactically correct",
				Toast.LENGTH_LONG)
				.show()
		}

	}

	public class ParseException : Exception() {
		public companion object {
			private val serialVersionUID: Long = 0
		}
	}

	/**
	 * Uses the class's own name, parent and view, but exposes its members as children.
	 */
	private inner class FilteredClass(private val clazz: JavaClass) : Node() {
		override fun isObservable(): Boolean {
			return false
		}

		override fun getName(): String {
			return this.clazz.getName()
		}

		override fun getParent(): Node? {
			return this.clazz.getJavaParent()
		}

		override fun getChildren(): Collection<Node> {
			return this.clazz.getMembers()
		}

		override fun hasChildren(): Boolean {
			return getChildren().isNotEmpty()
		}

		override fun asView(appContext: AppContext, view: View?): View {
			return this.clazz.asView(appContext, view)
		}
	}

	public class JavaNodeComparator : Serializable, Comparator<JavaNode> {
		override fun compare(lhs: JavaNode, rhs: JavaNode): Int {
			// Nodes of the same runtime class, or where one is a subclass of the other, are
			// ordered by name ignoring case.
			if (lhs::class == rhs::class) {
				return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName())
			}
			if (lhs.javaClass.isInstance(rhs) || rhs.javaClass.isInstance(lhs)) {
				return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName())
			}
			if (lhs is JavaField) {
				return -1
			}
			if (rhs is JavaField) {
				return 1
			}
			if (lhs is JavaConstructor) {
				return -1
			}
			if (rhs is JavaConstructor) {
				return 1
			}
			if (lhs is JavaMethod) {
				return -1
			}
			if (rhs is JavaMethod) {
				return 1
			}
			// Two unrelated node kinds that are neither fields, constructors nor methods have no
			// defined order, so the comparison throws.
			throw IllegalArgumentException("Got " + lhs.javaClass.simpleName + " and " + rhs.javaClass.simpleName)
		}

		public companion object {

			private val serialVersionUID: Long = 0L
		}
	}

	public companion object {
		private val serialVersionUID: Long = 0L
	}
}
