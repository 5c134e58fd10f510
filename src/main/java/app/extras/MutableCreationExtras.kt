/*
 * Writable CreationExtras backed by the inherited map: the constructor copies the entries of the
 * initial extras, and set adds or replaces a key's value.
 */
package app.extras

/**
 * 可变的 [CreationExtras] 实现。
 *
 * 在构造时可传入初始数据，后续可通过 [set] 动态添加或覆盖键值对。
 */
class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.EmptyCreationExtras
) : CreationExtras() {

    init {
        // 将初始数据拷贝到内部存储
        map.putAll(initialExtras.map)
    }

    override fun <T> get(key: Key<T>): T? = map[key] as T?

    /** 设置或更新一个键值对。 */
    operator fun <T> set(key: Key<T>, value: T) {
        map[key] = value
    }
}
