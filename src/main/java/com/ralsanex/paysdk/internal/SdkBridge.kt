/*
 * Gives process-wide access to the current SdkCore's repositories; once core is set to null, every
 * accessor returns null.
 */
package com.ralsanex.paysdk.internal

import com.ralsanex.paysdk.internal.api.AuthRepository
import com.ralsanex.paysdk.internal.api.InitRepository
import com.ralsanex.paysdk.internal.api.RealnameRepository

/**
 * 持有当前 [SdkCore] 实例，供内部模块取各仓库；未设置时均返回 null。
 */
internal object SdkBridge {
    @Volatile var core: SdkCore? = null

    fun auth(): AuthRepository? = core?.auth

    fun realname(): RealnameRepository? = core?.realname

    fun initConfig(): InitRepository? = core?.initConfig
}
