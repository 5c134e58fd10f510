package app.extras

/**
 * 额外数据容器。
 *
 * 提供类型安全的键值对访问，通过嵌套的 [Key] 接口进行区分。
 * 已知实现：
 * - [MutableCreationExtras] —— 可变版本，供外部动态填充
 * - [EmptyCreationExtras] —— 空实现，无任何数据
 *
 * 使用示例：
 * ```kotlin
 * object IntKey : CreationExtras.Key<Int>
 * val extras = MutableCreationExtras()
 * extras[IntKey] = 100
 * val value = extras[IntKey] // 100
 * ```
 */
sealed class CreationExtras {

    /**
     * 类型安全的键定义。
     */
    interface Key<T>

    /** 内部存储容器，保存当前所有键值对。 */
    val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    /**
     * 根据键获取对应值。
     *
     * @param key 类型安全的键。
     * @return 值，若不存在则返回 null。
     */
    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * 空实现：无任何数据，永远返回 null。
     * 作为默认参数使用。
     */
    object EmptyCreationExtras : CreationExtras() {
        /**
         * Always returns null whatever the key. Nothing in this class writes to its map, so
         * copying it elsewhere adds no entries.
         */
        override fun <T> get(key: Key<T>): T? = null
    }
}
