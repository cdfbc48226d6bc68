/*
 * Combines the filter adjustment contract and gradient rendering into one interface.
 */
package com.daldario.filterengine.processor

import com.daldario.filterengine.render.graph.GradientRenderer

interface ExtendedAdjustments : FilterAdjustments, GradientRenderer
