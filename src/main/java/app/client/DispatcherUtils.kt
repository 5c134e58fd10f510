package app.client

import kotlinx.coroutines.Dispatchers

// The dispatcher name is accepted but not applied.
fun Dispatchers.limitedDispatcher(parallelism: Int, dispatcherName: String) =
        Dispatchers.IO.limitedParallelism(parallelism)
