package com.evretor.ide

import java.io.File
import java.io.Serializable

/** A breakpoint on a line (from 0) of a file. */
data class Breakpoint(val file: File, val line: Int) : Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }
}
