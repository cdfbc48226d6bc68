/*
 * Joins ColorParameters and BitmapParameters so that one object takes every setter.
 */
package com.daldario.filterengine.effect

interface CombinedParameters : ColorParameters, BitmapParameters
