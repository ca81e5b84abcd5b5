/*
 * A tree node for an index of Java declarations, holding a name normalized through JavaContext, a
 * modifier bitmask, a parent link and a hash set of children, and exposing them through the tree
 * Node interface. addChild links the child to this node and keeps one entry per equal child,
 * merging Mergeable duplicates before replacing them. findChild and findByQualifiedName walk the
 * sets by name, sending names that end in ")" to overload lookup. getQualifiedName climbs parents
 * up to a JavaIndex, and asView builds an Android row with a colored title and a kind badge. Since
 * hashing reads the name, set it before adding a node to a parent.
 */
package com.evretor.java.index

import android.content.Context
import android.graphics.PorterDuff
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.tree.Node

import java.util.regex.Pattern

open class JavaNode(context: JavaContext) : Node(), Cloneable {

    /**
     * Bitmask of JavaModifier flags, read by isStatic and the other access properties below.
     */
    private var modifiers: Int = 0
    private var parent: JavaNode? = null

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Goes through copyNode, so a subclass that overrides copyNode also controls what clone
        // returns.
        return copyNode()
    }

    /////////////////////////////
    //////// JavaContext
    /////////////////////////////

    fun getContext(): JavaContext {
        return context
    }

    protected fun setContext(context: JavaContext) {
        this.context = context
    }

    private var context: JavaContext = context

    /////////////////////////////
    //////// Node interface
    /////////////////////////////

    override fun getChildren(): Collection<JavaNode> {
        // Hands out the same HashSet object that addChild fills, not a copy.
        return getChildSet()
    }

    override fun getParent(): Node? {
        return getJavaParent()
    }

    /////////////////////////////
    //////// Standard Accessors
    /////////////////////////////

    override fun getName(): String {
        return name
    }

    /**
     * Sets the name after normalizing it through [JavaContext].
     */
    open fun setName(value: String) {
        name = JavaContext.normalizeName(value)
    }

    /**
     * Placeholder until setName runs; hashCode, equals and toString all read this value.
     */
    private var name: String = "?"

    open fun setModifiers(modifiers: Int) {
        this.modifiers = modifiers
    }

    open fun getModifiers(): Int {
        return modifiers
    }

    open fun setParent(parent: JavaNode?) {
        this.parent = parent
    }

    open fun getJavaParent(): JavaNode? {
        return parent
    }

    open fun getChildSet(): HashSet<JavaNode> {
        return childSet
    }

    //############################################
    //##  CUSTOM FIELDS AND METHODS
    //############################################
    open fun setInfo(info: String?) {
        this.info = info
    }

    open fun getInfo(): String? {
        return info
    }

    // BEGIN OF FIELDS //
    private var info: String? = null
    private var childSet = HashSet<JavaNode>(0)
    // END OF FIELDS //

    /**
     * Get the fully qualified name
     *
     *
     * The return value is in the format &lt;parent&gt;.&lt;classname&gt;
     *
     * @return a Node's Qualified name
     */
    open fun getQualifiedName(): String {
        // A detached node throws here, as does one whose chain of parents stops before reaching a
        // JavaIndex.
        val parent = this.getJavaParent()
            ?: throw IllegalStateException(getName() + " does not have a parent")
        // The JavaIndex root adds no name, so class "Foo" under package "os" under "android" under
        // an index yields "android.os.Foo".
        return if (parent !is JavaIndex) {
            parent.getQualifiedName() + "." + getName()
        } else getName()
    }

    val isStatic: Boolean
        get() = getModifiers() and JavaModifier.STATIC != 0

    val isPrivate: Boolean
        get() = getModifiers() and JavaModifier.PRIVATE != 0

    val isProtected: Boolean
        get() = getModifiers() and JavaModifier.PROTECTED != 0

    val isPublic: Boolean
        get() = getModifiers() and JavaModifier.PUBLIC != 0

    /**
     * True only when none of the three access bits is set, e.g. modifiers holding only STATIC give
     * true.
     */
    val isPackageAccessible: Boolean
        get() = getModifiers() and (JavaModifier.PUBLIC or JavaModifier.PRIVATE or JavaModifier.PROTECTED) == 0

    fun addModifiers(i: Int) {
        setModifiers(i or getModifiers())
    }

    fun removeModifiers(i: Int) {
        // Clears only the given bits, e.g. removing PRIVATE from PRIVATE or STATIC leaves STATIC.
        setModifiers(i.inv() and getModifiers())
    }

    fun addChild(child: JavaNode) {
        // The parent is set before the duplicate check, so a child that replaces an equal node
        // also points here.
        child.setParent(this)
        if (getChildSet().add(child))
        //  The simple case where the child does not exist.
            return
        // Removing by the new child drops the stored node equal to it, so the newest object
        // replaces the old one.
        if (child !is Mergeable) {
            getChildSet().remove(child)
            getChildSet().add(child)
            return
        }
        val node = getChildSet().firstOrNull { child == it }
        // remove the equivalent, merge, and re-add.
        if (node == null) {
            getChildSet().remove(child)
            getChildSet().add(child)
            return
        }
        // The new child absorbs the stored node, for JavaPackage by re-adding its children, and
        // then takes its place in the set.
        child.merge(node)
        getChildSet().remove(child)
        getChildSet().add(child)
    }

    open fun findChild(name: String): JavaNode? {
        // Names ending in ")" are taken as method signatures.
        if (name.endsWith(")")) {
            return findMethod(name)
        }
        // Returns the first child with a matching name whatever its class, and HashSet iteration
        // order is unspecified.
        for (child in getChildSet()) {
            if (child.getName() == name) {
                return child
            }
        }
        return null
    }

    private fun findMethod(signature: String): JavaMethod? {
        // For "put(K, V)" the name is "put" and the argument text is "K, V"; blank argument text
        // counts as zero arguments.
        val name = signature.replaceFirst("\\(.*\\)".toRegex(), "")
        val args = signature.substring(signature.indexOf('(') + 1, signature.lastIndexOf(')'))
        val nArgs = if (args.isBlank()) 0 else com.evretor.editor.countArguments(args) + 1
        val methods = getChildSet().filterIsInstance<JavaMethod>().filter {
            it.getName() == name
        }
        // prefer an overload with the same argument count, else take the first one
        val sameArity = methods.firstOrNull { it.getParameters().size == nArgs }
        return sameArity ?: methods.firstOrNull()
    }

    override fun hasChildren(): Boolean {
        return getChildSet().isNotEmpty()
    }

    /**
     * Finds a descendant of this [Node] by its dot-separated name.
     *
     *
     * If a part of the name is not found, it returns null.
     *
     * @param qualifiedName name of the type to search for
     * @return child node or null
     */
    open fun findByQualifiedName(qualifiedName: String): JavaNode? {
        // Trailing empty parts are dropped, so "a.b." searches like "a.b", and an empty string
        // leaves no parts and returns null.
        val parts = qualifiedName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var cur: JavaNode? = null
        for (x in parts) {
            // The first part is searched among this node's children, each later part under the
            // previous match.
            cur = if (cur == null) this.findChild(x) else cur.findChild(x)
            if (cur == null) {
                break
            }
        }
        return cur
    }

    override fun toString(): String {
        return getName()
    }

    override fun asView(appContext: AppContext, view: View?): View {
        // The passed view is not read; a new layout is inflated on each call.
        val inflater = appContext.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val newView = inflater.inflate(R.layout.javanodeview, null) as LinearLayout
        // Clicks on the inner layout are forwarded to the root view so its click listener fires,
        // or else up to the first view that handles them, such as the tree row holding this view.
        newView.findViewById<LinearLayout>(R.id.node_layout)!!.setOnClickListener {
            var v: View? = newView
            while (v != null && !v.performClick()) v = v.parent as? View
        }
        val title = newView.findViewById<TextView>(R.id.node_title)!!
        val titleText = SpannableStringBuilder(toString())
        // Group 1 lazily takes the name and group 2 an optional parenthesized part plus an
        // optional " : type" suffix, so "add(int) : void" splits into "add" and "(int) : void",
        // and "Foo" leaves group 2 empty.
        val pat = Pattern.compile("^(.*?)((\\(.*\\))?(\\s+:.*)?)$")
        val mat = pat.matcher(titleText)
        mat.find()
        // Group 2 always gets this color span, even when empty.
        titleText.setSpan(ForegroundColorSpan(-0x888889), mat.start(2), mat.end(2), Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        if (isStatic) {
            // Static members get a separate color on the name part only.
            titleText.setSpan(ForegroundColorSpan(-0xffff80), mat.start(1), mat.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        title.text = titleText
        val badge = newView.findViewById<TextView>(R.id.node_icon)!!
        val d = badge.background
        // Checks run in order, so a node of several of these types gets the first branch; classes
        // and constructors share "C" and differ only in color.
        val isPackage = this is JavaPackage
        if (isPackage) {
            badge.text = "P"
            d.setColorFilter(-0x666667, PorterDuff.Mode.SRC_ATOP)
        } else if (this is JavaClass) {
            badge.text = "C"
            d.setColorFilter(-0xff6700, PorterDuff.Mode.SRC_ATOP)
        } else if (this is JavaField) {
            badge.text = "F"
            d.setColorFilter(-0xff6667, PorterDuff.Mode.SRC_ATOP)
        } else if (this is JavaConstructor) {
            badge.text = "C"
            d.setColorFilter(-0xffff67, PorterDuff.Mode.SRC_ATOP)
        } else if (this is JavaMethod) {
            badge.text = "M"
            d.setColorFilter(-0x670000, PorterDuff.Mode.SRC_ATOP)
        } else {
            badge.text = "N"
            d.setColorFilter(-0x666667, PorterDuff.Mode.SRC_ATOP)
        }
        val infoButton = newView.findViewById<ImageButton>(R.id.info_button)!!
        // Packages never show the info button, and other nodes without info show it only when
        // their qualified name starts with android, java, javax or junit; this call throws for a
        // detached node.
        if (!isPackage) {
            if (getInfo() == null) {
                val qualifiedName = this.getQualifiedName()
                if (!qualifiedName.matches("(android|java|javax|junit).*".toRegex())) {
                    infoButton.visibility = View.GONE
                }
            }
        } else {
            infoButton.visibility = View.GONE
        }

        return newView
    }

    @Throws(CloneNotSupportedException::class)
    open fun copyNode(): JavaNode {
        // super.clone copies the fields as they stand, so name, parent and context are shared; a
        // fresh set then holds the same child objects, whose parent still points at the original.
        val n = super.clone() as JavaNode
        n.childSet = HashSet<JavaNode>(0)
        n.getChildSet().addAll(getChildSet())
        return n
    }

    override fun hashCode(): Int {
        // Built from the name and the Kotlin class, so equal nodes always hash alike.
        return getName().hashCode() + javaClass.kotlin.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Equality compares class, name and hash code, so childSet holds at most one node per name
        // and class.
        return other is JavaNode && other.javaClass == javaClass && other.getName() == getName() && hashCode() == other.hashCode()
    }

    override fun isObservable(): Boolean {
        return false
    }
}
