package com.daldario.zongzi.manager

import com.daldario.zongzi.api.service.ConfigsService
import com.daldario.zongzi.data.model.FeatureConfigs
import com.daldario.zongzi.rx.background
import f.b.g0.f_2
import f.b.z

object ConfigStore {
    private var configs: FeatureConfigs? = null

    fun fetchConfigs(): z<FeatureConfigs>
            = ConfigsService
            .getConfigs()
            .background()
            .a(f_2<FeatureConfigs> { configs = it })

    fun isEnabled()
            = configs?.dictationEnabled ?: false
}
