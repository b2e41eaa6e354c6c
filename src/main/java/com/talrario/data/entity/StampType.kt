package com.talrario.data.entity

/**
 * Stored by name (StampTypeConverter).
 */
enum class StampType {
    MANUAL,
    AUTO
}
