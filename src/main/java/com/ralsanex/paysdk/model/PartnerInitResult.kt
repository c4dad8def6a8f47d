package com.ralsanex.paysdk.model

/** 合作方初始化结果数据 */
data class PartnerInitResult(
    val gameId: String,
    val channelKey: String,
    val gameKey: String,
    val payTypes: List<String>,
    val realnameEnabled: Boolean,
    val antiAddictionEnabled: Boolean,
    val wechatLoginEnabled: Boolean, // 微信登录开关
    val adEnabled: Boolean,           // 广告开关
    val privacyVersion: String,
    val privacyUpdateRequired: Boolean,
    val forceUpdateVersion: String,    // 低于此版本强制更新
    val latestVersion: String,         // 最新版本号
    val updateUrl: String,              // 更新下载地址
    val updateDesc: String,             // 更新说明
    val latestVersionCode: Long = 0,           // 最新版本 code
    val latestVersionName: String = "",        // 最新版本名称
    val baseFileMd5: String = "",              // 母包 MD5
    val packageFileMd5: String = "",           // 渠道包 MD5
    val packageDownloadUrl: String = "",       // 渠道包下载地址
    val heartbeatIntervalSeconds: Int = 0,     // 心跳间隔秒数
    val pwdLoginEnabled: Boolean = false       // 密码登录开关（默认关闭）
) {
    override fun toString(): String = "PartnerInitResult(gameId=$gameId, channelKey=${maskLength(channelKey)}, gameKey=${maskLength(gameKey)}, payTypes=$payTypes, realnameEnabled=$realnameEnabled, antiAddictionEnabled=$antiAddictionEnabled, wechatLoginEnabled=$wechatLoginEnabled, adEnabled=$adEnabled, privacyVersion=$privacyVersion, privacyUpdateRequired=$privacyUpdateRequired, forceUpdateVersion=$forceUpdateVersion, latestVersion=$latestVersion, updateUrl=$updateUrl, updateDesc=$updateDesc, latestVersionCode=$latestVersionCode, latestVersionName=$latestVersionName, packageDownloadUrl=$packageDownloadUrl, heartbeatIntervalSeconds=$heartbeatIntervalSeconds, pwdLoginEnabled=$pwdLoginEnabled)"

    private fun maskLength(value: String): String {
        if (value.isEmpty()) return ""
        return "***(${value.length})"
    }

    /** 判断当前版本是否需要强制更新 */
    fun needsForceUpdate(currentVersion: String): Boolean {
        if (forceUpdateVersion.isEmpty() || currentVersion.isBlank()) return false
        return compareVersions(currentVersion, forceUpdateVersion) < 0
    }

    /** 判断是否需要更新 */
    fun needsUpdate(currentVersionCode: Long): Boolean {
        return latestVersionCode > 0 && packageDownloadUrl.isNotEmpty()
            && currentVersionCode > 0 && currentVersionCode < latestVersionCode
    }

    /** 获取需要校验的 MD5（有 channelKey 用渠道包，否则用母包） */
    fun expectedMd5(channelKey: String): String {
        return if (channelKey.isNotEmpty()) packageFileMd5 else baseFileMd5
    }

    companion object {
        /** 简单版本号比较，返回 <0 表示 versionA < versionB */
        @JvmStatic
        fun compareVersions(versionA: String, versionB: String): Int {
            val a = versionA.split('.')
            val b = versionB.split('.')
            val maxLen = maxOf(a.size, b.size)
            for (i in 0 until maxLen) {
                // 每段只取开头的数字部分
                val va = (a.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull()) ?: 0
                val vb = (b.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull()) ?: 0
                if (va != vb) return if (va < vb) -1 else 1
            }
            return 0
        }
    }
}
