/*
 * Defines three fixed scope values, PERIGEE, SIDEREAL and BOTH, with no extra behavior.
 */
package com.example.lyra.data.models

enum class AttentionScope {
    PERIGEE, SIDEREAL, BOTH
}
