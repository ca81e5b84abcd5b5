package com.evretor.ide

import java.io.File

/** A project rooted at a folder: the base of the Java and Android projects. */
abstract class Project(val root: File) {

    companion object {
        /** The project root of a file: the folder holding the nearest "src" folder above it. */
        fun findRoot(file: File): File? {
            var dir = file.absoluteFile.parentFile
            while (dir != null) {
                if (dir.name == "src") return dir.parentFile
                dir = dir.parentFile
            }
            return null
        }
    }

    private val breakpoints = ArrayList<Breakpoint>()

    open fun hasUnsavedFiles(): Boolean = false

    abstract fun runProject()

    open fun getIndex(): Any? = null

    fun addBreakpoint(breakpoint: Breakpoint) {
        if (breakpoint !in breakpoints) breakpoints.add(breakpoint)
    }

    fun removeBreakpoint(breakpoint: Breakpoint) {
        breakpoints.remove(breakpoint)
    }

    open fun close() {}
}
