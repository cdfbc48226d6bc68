/*
 * Merges the combined effect parameters and observability into one adjustment interface.
 */
package com.daldario.filterengine.processor

import com.daldario.filterengine.effect.CombinedParameters
import com.daldario.filterengine.renderer.Observable

interface FilterAdjustments : CombinedParameters, Observable
