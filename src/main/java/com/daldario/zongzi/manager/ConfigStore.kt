/*
 * Caches configs from the last successful fetch; isEnabled reads dictationEnabled and returns
 * false until a fetch succeeds.
 */
package com.daldario.zongzi.manager

import com.daldario.zongzi.api.service.ConfigsService
import com.daldario.zongzi.data.model.Configs
import com.daldario.zongzi.rx.background
import io.reactivex.functions.Consumer
import io.reactivex.Single

object ConfigStore {
    private var configs: Configs? = null

    /**
     * The cache is written only when the returned Single is subscribed and succeeds.
     */
    fun fetchConfigs(): Single<Configs>
            = ConfigsService
            .getConfigs()
            .background()
            .doOnSuccess(Consumer<Configs> { configs = it })

    fun isEnabled()
            = configs?.dictationEnabled ?: false
}
