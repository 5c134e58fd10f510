package app.network

import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * The call adapter of ApiV3Service. Its methods are all suspend functions, which Retrofit serves
 * through its own Call adapter; this factory takes no return type for itself (null), so every
 * method keeps Retrofit's behaviour: a non-2xx answer throws retrofit2.HttpException, which
 * DataRequestBuilder turns into the failure result.
 */
class ApiCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? = null
}
