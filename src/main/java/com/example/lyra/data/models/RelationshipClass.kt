/*
 * Sorts a Person into one of three relationship kinds.
 */
package com.example.lyra.data.models

enum class RelationshipClass {
    FRIEND, FAMILY, WORK
}
