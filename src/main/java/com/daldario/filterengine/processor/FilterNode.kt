/*
 * Pairs the adjustment interface with simple rendering into one node type.
 */
package com.daldario.filterengine.processor

import com.daldario.filterengine.render.graph.SimpleRenderer

interface FilterNode : FilterAdjustments, SimpleRenderer
