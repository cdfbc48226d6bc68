/*
 * Small RxJava helpers: background moves subscription onto the io scheduler, and
 * throttleLastOrLast reduces a bursty stream to at most one item per time window.
 */
package com.daldario.zongzi.rx

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

fun <T> Single<T>.background(): Single<T> {
    return subscribeOn(Schedulers.io())
}

fun <T> Observable<T>.background(): Observable<T> {
    return subscribeOn(Schedulers.io())
}

// Emits the last item of each interval, skipping intervals without items
fun <T> Flowable<T>.throttleLastOrLast(intervalDuration: Long, unit: TimeUnit): Flowable<T> {
    // The time-based buffer flushes its pending window when the source completes, so the last item
    // is kept.
    return buffer(intervalDuration, unit)
            .filter { it.isNotEmpty() }
            .map { it.last() }
}
