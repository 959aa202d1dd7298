// A plain stand-in for Yandex AppMetrica's config (an analytics service that no registry here
// serves): only the members that MainActivity calls.
package com.yandex.metrica

class YandexMetricaConfig private constructor(val apiKey: String) {

    class Builder(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
