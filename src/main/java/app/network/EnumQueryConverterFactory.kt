package app.network

import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Writes an enum in a query or path as its wire name (its `@SerializedName`), the name the JSON
 * bodies use, instead of the constant's name: TaskStatus.DONE goes out as "done".
 */
object EnumQueryConverterFactory : Converter.Factory() {
    override fun stringConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, String>? {
        val enumClass = (type as? Class<*>)?.takeIf { it.isEnum } ?: return null
        return Converter<Enum<*>, String> { value ->
            enumClass.getField(value.name).getAnnotation(SerializedName::class.java)?.value ?: value.name
        }
    }
}
