package app.koin.ext

import android.content.ComponentCallbacks
import app.android.AndroidScopeOwner
import app.context.GlobalKoinHolder
import app.definitions.DefinitionStore
import app.runtime.Scope
import app.scope.ScopeOwner
import app.scope.ScopedOwner

/**
 * 获取当前上下文的 Scope（作用域）。
 *
 * 扩展自 [ComponentCallbacks]，支持多种宿主类型：
 * - [AndroidScopeOwner]：返回其自身的 scope。
 * - [ScopedOwner]：返回其 scopeKey。
 * - 其他：兜底返回所属 Koin 的根 scope。
 */
fun ComponentCallbacks.getScope(): Scope = when (this) {
    is AndroidScopeOwner -> this.scope
    is ScopedOwner -> this.scopeKey
    else -> getKoin().scopeRegistry.rootScope
}

/**
 * 获取当前组件关联的 Koin 实例（[DefinitionStore]）。
 *
 * 如果宿主本身实现了 [ScopeOwner]，直接返回其绑定的 koin；
 * 否则退回到全局单例 [GlobalKoinHolder]。
 */
fun ComponentCallbacks.getKoin(): DefinitionStore = when (this) {
    is ScopeOwner -> this.koin
    else -> GlobalKoinHolder.get()
}
