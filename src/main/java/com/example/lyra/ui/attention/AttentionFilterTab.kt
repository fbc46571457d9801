/*
 * Five filter choices in declaration order, with no data or behavior attached to them.
 */
package com.example.lyra.ui.attention

enum class AttentionFilterTab { ALL, ACTIVE, PERIGEE, SIDEREAL, RESOLVED }
