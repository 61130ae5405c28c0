package app.widget

import app.model.NetMode
import app.model.TransportType
import theme.WidgetColors
import ui.isRussian

/** What one widget update shows. Widget texts come in English and Russian, like the time line. */
data class ModeWidgetState(
    val mode: NetMode,
    val network: TransportType,
    val colors: WidgetColors,
    val armColor: Long,
    val innerColor: Long,
    val lastCheckedLabel: String?,
    val isStale: Boolean
) {
    val title: String
        get() {
            val (english, russian) = when (mode) {
                NetMode.CHECKING -> "Checking…" to "Проверка…"
                NetMode.NO_NETWORK -> "No network" to "Нет сети"
                NetMode.AIRPLANE -> "Airplane mode" to "Режим полёта"
                NetMode.RADIOS_OFF -> "Radios off" to "Связь выключена"
                NetMode.CAPTIVE_PORTAL -> "Captive portal" to "Вход в сеть"
                NetMode.BLACKOUT -> "Blackout" to "Отключение"
                NetMode.GOV_ONLY -> "Government only" to "Только госсайты"
                NetMode.WHITELIST -> "Whitelist" to "Белый список"
                NetMode.NATIONAL -> "National only" to "Только рунет"
                NetMode.FILTERED -> "Filtered" to "С фильтрацией"
                NetMode.OPEN -> "Open" to "Открытый"
                NetMode.UNKNOWN -> "Unknown" to "Неизвестно"
            }
            return if (isRussian()) russian else english
        }

    fun contentDescription() = listOfNotNull(title, lastCheckedLabel).joinToString(", ")
}
