package com.tencent.xsgryzq.rank.wxapi

import com.ralsanex.paysdk.wx.RankPayWXEntryActivity

/**
 * 微信回调 Activity，行为全部继承自 [RankPayWXEntryActivity]。
 */
class WXEntryActivity : RankPayWXEntryActivity()
