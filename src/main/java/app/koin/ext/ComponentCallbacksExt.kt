package app.koin.ext

import android.content.ComponentCallbacks
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.android.scope.AndroidScopeComponent
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.scope.Scope

/**
 * 获取当前上下文的 Scope（作用域）。
 *
 * 扩展自 [ComponentCallbacks]，支持多种宿主类型：
 * - [AndroidScopeComponent]：返回其自身的 scope。
 * - [KoinScopeComponent]：返回其 scope。
 * - 其他：兜底返回所属 Koin 的根 scope。
 */
@OptIn(KoinInternalApi::class)
fun ComponentCallbacks.getScope(): Scope = when (this) {
    is AndroidScopeComponent -> this.scope
    is KoinScopeComponent -> this.scope
    else -> getKoin().scopeRegistry.rootScope
}

/**
 * 获取当前组件关联的 Koin 实例（[Koin]）。
 *
 * 如果宿主本身实现了 [KoinComponent]，直接返回其绑定的 koin；
 * 否则退回到全局单例 [GlobalContext]。
 */
fun ComponentCallbacks.getKoin(): Koin = when (this) {
    is KoinComponent -> this.getKoin()
    else -> GlobalContext.get()
}
