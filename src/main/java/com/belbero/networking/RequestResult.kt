package com.belbero.networking

/**
 * [suspendRequest] under the name the message search calls it by: runs [requestBlock] once and
 * wraps its data or its error.
 */
suspend fun <T> requestResult(requestBlock: RequestBlock<T>): LoadResult<T> = suspendRequest(requestBlock)
