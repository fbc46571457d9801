/*
 * Serves a fixed one-item list through a cold flow that emits once per collector, then completes.
 */
package com.example.lyra.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultDataRepository : DataRepository {
    override val data: Flow<List<String>> = flow {
        emit(listOf("Android"))
    }
}
