package com.evretor.ide

import java.io.File
import java.io.Serializable

/** A problem an analyser found in a file; line counts from 0. */
data class Problem(val type: Type, val message: String, val file: File, val line: Int) : Serializable {

    enum class Type { ERROR, WARNING }

    companion object {
        private const val serialVersionUID = 1L
    }
}
