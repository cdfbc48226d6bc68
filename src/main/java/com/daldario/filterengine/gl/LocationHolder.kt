package com.daldario.filterengine.gl

/**
 * Something that looks up its location in a program. bindLocation is given the program id.
 */
interface LocationHolder {
    fun bindLocation(program: Int)
}
