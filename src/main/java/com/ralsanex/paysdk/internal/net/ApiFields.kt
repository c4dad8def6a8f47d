/*
 * Holds, for each endpoint, a fixed list of request field names, each an immutable List<String>
 * that keeps its declaration order. Every list contains "ts" and "nonce".
 * Those two are not always last, since ORDER and PAY list gameId, chId and device fields after
 * them. Several endpoints have identical contents, for example INIT, AD_SLOTS, EVENT_DICT and both
 * QR code lists, or HEARTBEAT, CANCEL and LOGOUT.
 */
package com.ralsanex.paysdk.internal.net

/** 各接口参与签名的字段清单。 */
object ApiFields {

    // 登录 / 验证码
    val SEND_SMS_CODE = listOf("channelKey","sdkVersionCode","sdkVersionName","tel","sendToken","version","ts","nonce")

    /**
     * A single list carries password, smsCode and smsToken next to loginType; there is no separate
     * list per login type.
     */
    val LOGIN = listOf("channelKey","sdkVersionCode","sdkVersionName","loginType","tel","password","smsCode","smsToken","serverId","gameId","version","ts","nonce")

    // 商品 / 订单
    val ORDER = listOf("channelKey","sdkVersionCode","sdkVersionName","partnerOpenId","serverId","productId","amount","ext","payType","token","version","ts","nonce","gameId","chId","imei","reallyImei","androidid","oaid")

    /**
     * Same as INIT plus the sdkVersion pair and version.
     */
    val PRODUCT_LIST = listOf("channelKey","sdkVersionCode","sdkVersionName","gameId","version","ts","nonce")

    /**
     * Unlike ORDER, this has no version or sdkVersion fields.
     */
    val ORDER_QUERY = listOf("channelKey","gameId","partnerOpenId","gameOrderId","token","ts","nonce")

    /**
     * ORDER_QUERY without gameOrderId, plus pageIndex and pageSize.
     */
    val ORDER_LIST = listOf("channelKey","gameId","partnerOpenId","token","pageIndex","pageSize","ts","nonce")

    // 游戏支付
    val PAY = listOf("channelKey","partnerOpenId","gameOrderId","payType","token","version","ts","nonce","gameId","chId","imei","reallyImei","androidid","oaid")

    // 广告
    val TOKEN_CHECK = listOf("channelKey","gameId","token","ts","nonce")

    /**
     * Each list is its own object, so editing this one leaves equal lists such as EVENT_DICT
     * unchanged.
     */
    val AD_SLOTS = listOf("channelKey","gameId","ts","nonce")

    /**
     * reportNo appears here, while EVENT_REPORT has no reportNo and carries one "events" field
     * instead.
     */
    val AD_REPORT = listOf("channelKey","sdkVersionCode","sdkVersionName","partnerOpenId","gameId","adType","codeId","slotId","estMoney","rewardName","rewardNameAmount","imei","oaid","chId","reportNo","token","version","ts","nonce")

    // 事件上报
    val EVENT_REPORT = listOf("channelKey","sdkVersionCode","sdkVersionName","partnerOpenId","gameId","packageId","events","imei","oaid","androidid","chId","ip","token","version","ts","nonce")

    val EVENT_DICT = listOf("channelKey","gameId","ts","nonce")

    // 实名
    val REALNAME = listOf("channelKey","sdkVersionCode","sdkVersionName","partnerOpenId","realName","idCardNo","token","version","ts","nonce","chId","imei","reallyImei","androidid","oaid")

    /**
     * The same names as HEARTBEAT, CANCEL and LOGOUT.
     */
    val REALNAME_STATUS = listOf("channelKey","partnerOpenId","token","ts","nonce")

    // 打开游戏客户端 / 激活
    val GAME_USER_OPEN = listOf("channelKey","gameId","imei","sdkVersionCode","sdkVersionName","version","ua","chId","ip","reallyImei","androidid","oaid","promoCode","ts","nonce")

    // 初始化
    val INIT = listOf("channelKey","gameId","ts","nonce")

    // 心跳
    val HEARTBEAT = listOf("channelKey","partnerOpenId","token","ts","nonce")

    // 注销账号
    val CANCEL = listOf("channelKey","partnerOpenId","token","ts","nonce")

    // 角色上报
    val ROLE = listOf("channelKey","gameId","partnerOpenId","serverId","roleId","token","version","serverName","roleName","level","vipLevel","combatPower","guildId","guildName","loginReport","reqId","ts","nonce")

    // 退出登录 / 微信客服 / 技术服务咨询
    val LOGOUT = listOf("channelKey","partnerOpenId","token","ts","nonce")

    /**
     * Identical to TECH_SERVICE_QRCODE below.
     */
    val CUSTOMER_SERVICE_QRCODE = listOf("channelKey","gameId","ts","nonce")

    val TECH_SERVICE_QRCODE = listOf("channelKey","gameId","ts","nonce")
}
