// A plain stand-in for Yandex AppMetrica (an analytics service that no registry here serves):
// it keeps the config it was activated with and reports nothing.
package com.yandex.metrica

import android.app.Application
import android.content.Context

object YandexMetrica {

    var config: YandexMetricaConfig? = null
        private set

    fun activate(context: Context, config: YandexMetricaConfig) {
        this.config = config
    }

    /**
     * Empty here; AppMetrica's own call starts tracking activity sessions.
     */
    fun enableActivityAutoTracking(application: Application) {}
}
