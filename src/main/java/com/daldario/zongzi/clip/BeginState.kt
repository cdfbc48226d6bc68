package com.daldario.zongzi.clip

interface BeginState {

    companion object {
        /**
         * Computed once when the companion initializes, and always true.
         */
        val begin = run {
            // Touching Holder forces its initialization.
            Holder

            true
        }
    }


    object Holder
}
