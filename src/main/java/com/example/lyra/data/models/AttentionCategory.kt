/*
 * Enumerates six fixed categories: locations, people, assets, financial matters, legislation and
 * topics.
 */
package com.example.lyra.data.models

enum class AttentionCategory {
    LOCATION, PERSON, ASSET, FINANCIAL, LEGISLATION, TOPIC
}
