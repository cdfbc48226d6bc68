/*
 * Memberless marker interface whose type parameter must itself be an Observable of T.
 */
package com.daldario.zongzi.clip

interface Observable<T: Observable<T>>
