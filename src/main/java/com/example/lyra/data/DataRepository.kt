/*
 * Contract exposing a stream of string lists that callers collect.
 */
package com.example.lyra.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
