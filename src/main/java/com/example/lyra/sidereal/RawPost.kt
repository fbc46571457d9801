/*
 * Holds one post's dispatch id, publish time and mutable cleaned text.
 */
package com.example.lyra.sidereal

internal data class RawPost(
    val dispatchId: String,
    val publishedAt: String,
    var clean: String,
)
