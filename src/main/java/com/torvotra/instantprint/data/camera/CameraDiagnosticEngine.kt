package com.torvotra.instantprint.data.camera

/**
 * Motor de diagnóstico por grupos (códigos de log de la cámara → resumen accionable).
 *
 * Reglas:
 *  - Solo procesa códigos definidos en CameraDiagnosticGroups (códigos desconocidos se ignoran)
 *  - Solo contabiliza si level >= group.minLevel
 *  - Mantiene timestamps por grupo y dispara alerta cuando se alcanza group.threshold
 *    dentro de group.windowMs (ventana deslizante)
 *  - Tras disparar, entra en cooldown por group.cooldownMs (anti-spam)
 *  - Cada alerta incluye el primer código observado en el grupo
 *
 * Thread-safe: synchronized sobre la instancia del motor.
 */
class CameraDiagnosticEngine(
    private val clock: () -> Long = { System.currentTimeMillis() }
) {

    /** groupId -> timestamps de eventos registrados (como máximo MAX_TIMESTAMPS_PER_GROUP) */
    private val hitTimestamps = HashMap<String, MutableList<Long>>()

    /** groupId -> hasta cuándo el grupo está silenciado tras una alerta */
    private val cooldownUntil = HashMap<String, Long>()

    /** groupId -> primer código que disparó una alerta del grupo */
    private val firstCodeOfGroup = HashMap<String, Int>()

    /**
     * Registra un código de log de la cámara.
     * @return alerta si los umbrales se cumplieron en esta llamada, null en caso contrario.
     */
    fun onLog(code: Int, level: DiagnosticLevel = DiagnosticLevel.ERROR): CameraDiagnosticAlert? {
        val group = CameraDiagnosticGroups.groupOf(code) ?: return null
        if (!group.enabled) return null
        if (level.weight < group.minLevel.weight) return null

        // The clock is read before taking the lock, so concurrent calls may append out of order.
        // The count scans the whole list, so order does not matter there.
        val now = clock()

        synchronized(this) {
            // Cooldown: el grupo está silenciado tras una alerta reciente
            val silencedUntil = cooldownUntil[group.id] ?: 0L
            // Hits during the cooldown are dropped, not stored. The group counts again once now
            // reaches silencedUntil.
            if (now < silencedUntil) return null

            // Registrar hit
            val list = hitTimestamps.getOrPut(group.id) { mutableListOf() }
            list.add(now)

            // Limitar tamaño del buffer (evita crecimiento sin fin si nunca se purga)
            if (list.size > MAX_TIMESTAMPS_PER_GROUP) {
                // Dropping the earliest appended hit keeps the list at 64, so occurrences never
                // exceeds 64.
                list.removeAt(0)
            }

            // Aplicar ventana deslizante: contar sólo los hits dentro de windowMs
            val windowStart = if (group.windowMs > 0) now - group.windowMs else Long.MIN_VALUE
            // With windowMs of zero or less every stored hit counts. Otherwise, for example,
            // windowMs 5000 at now 12000 counts hits from 7000 on, inclusive.
            val windowHits = list.count { it >= windowStart }

            if (windowHits >= group.threshold) {
                // Activar cooldown para evitar ráfaga de alertas
                cooldownUntil[group.id] = now + group.cooldownMs
                // putIfAbsent keeps the code of the group's first alert since the last reset, so
                // later alerts report that code rather than the current one.
                val firstCode = firstCodeOfGroup.putIfAbsent(group.id, code) ?: code
                // Reiniciar el ciclo del grupo
                list.clear()
                return CameraDiagnosticAlert(
                    group = group,
                    hitCount = windowHits,
                    firstCode = firstCode
                )
            }

            return null
        }
    }

    /** Resetea el estado de un grupo. */
    fun reset(groupId: String) {
        synchronized(this) {
            hitTimestamps.remove(groupId)
            cooldownUntil.remove(groupId)
            firstCodeOfGroup.remove(groupId)
        }
    }

    /** Resetea completamente el motor. */
    fun resetAll() {
        synchronized(this) {
            hitTimestamps.clear()
            cooldownUntil.clear()
            firstCodeOfGroup.clear()
        }
    }

    companion object {
        // Cap defensivo: si llegan ráfagas enormes, sólo guardamos los más recientes
        private const val MAX_TIMESTAMPS_PER_GROUP = 64

        /** Instancia singleton. */
        val instance: CameraDiagnosticEngine by lazy { CameraDiagnosticEngine() }
    }
}
