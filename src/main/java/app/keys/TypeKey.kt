package app.keys

import app.reflect.classNameOf
import kotlin.reflect.KClass

class TypeKey(private val type: KClass<*>) : Key {
    override val value: String = classNameOf(type)

    /**
     * Equality and hash use only the name from classNameOf, so two KClass values with the same
     * name compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as TypeKey
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "q:'$value'"
    }
}
