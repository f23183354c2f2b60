package com.torvotra.instantprint.data.camera

/**
 * Grupo de códigos de log de la cámara que representan un mismo problema. Se utiliza para
 * consolidar múltiples errores técnicos en una sola alerta accionable.
 *
 * - `id` identifica el grupo internamente.
 * - `codes` son los códigos de log que dispararán este grupo.
 * - `threshold` es el número de logs del grupo necesario para disparar la alerta.
 * - `windowMs` ventana de milisegundos en la cual se aplica el threshold (conteo deslizante).
 * - `cooldownMs` tiempo que el motor silencia el grupo después de disparar una alerta,
 *    evitando avalanchas de notificaciones.
 * - `minLevel` nivel mínimo del log para que se cuente.
 * - `severity` severidad del problema.
 * - `title` título corto del problema.
 * - `solution` mensaje accionable para el usuario.
 * - `enabled` permite apagar un grupo sin tocar el motor.
 */
data class CameraDiagnosticGroup(
    val id: String,
    val codes: Set<Int>,
    val threshold: Int,
    val windowMs: Long,
    val cooldownMs: Long,
    val minLevel: DiagnosticLevel,
    val severity: DiagnosticSeverity,
    val title: String,
    val solution: String,
    val enabled: Boolean = true
)
