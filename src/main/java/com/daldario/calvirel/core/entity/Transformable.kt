/*
 * Marker interface with two covariant type parameters and no members.
 */
package com.daldario.calvirel.core.entity

interface Transformable<out T1, out T2>
