/*
 * Wraps four payment endpoints: product listing, order creation, relaunching payment for an
 * existing order, and order lookup. Each call builds a mutable parameter map from config, session
 * and device fields, then passes it to net.send with an endpoint, sign field list, signing flag and
 * a mapper that turns response data into a model. createOrder, relaunchPay and queryOrder check
 * their input first, report a failure through the callback and return a new NetCall without
 * sending anything. productCache is shared by products and createOrder, so the order price check
 * only covers products already returned by products.
 */
package com.ralsanex.paysdk.internal.api

import com.ralsanex.paysdk.SdkCallback
import com.ralsanex.paysdk.SdkConfig
import com.ralsanex.paysdk.SdkErrorCategory
import com.ralsanex.paysdk.SdkException
import com.ralsanex.paysdk.internal.ChannelKey
import com.ralsanex.paysdk.internal.PackageId
import com.ralsanex.paysdk.internal.SessionManager
import com.ralsanex.paysdk.internal.net.ApiFields
import com.ralsanex.paysdk.internal.net.NetCall
import com.ralsanex.paysdk.internal.net.NetEngine
import com.ralsanex.paysdk.internal.util.Mappers
import com.ralsanex.paysdk.model.OrderInfo
import com.ralsanex.paysdk.model.OrderOptions
import com.ralsanex.paysdk.model.OrderTicket
import com.ralsanex.paysdk.model.ProductInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * 支付相关接口：商品列表、下单、重新拉起支付、查单。
 */
internal class PayRepository(
    private val config: SdkConfig,
    private val net: NetEngine,
    private val session: SessionManager
) : PayOrderSource {

    /** 按商品 id 暂存 [products] 返回的商品，用于下单前在本地核对金额。 */
    private val productCache = ConcurrentHashMap<String, ProductInfo>()

    /**
     * Copies the cached values into a new list sorted by amount, cheapest first; the list stays
     * empty until products has stored a non-empty result.
     */
    val cachedProducts: List<ProductInfo> get() = productCache.values.sortedBy { it.amount }

    /**
     * Signed request whose mapped list goes to the callback; the third lambda given to mapCallback
     * receives that list and refreshes the cache.
     */
    fun products(callback: SdkCallback<List<ProductInfo>>) {
        val params = mutableParams()
        params.putCommon(config)
        params["gameId"] = config.gameId
        net.send(
            endpoint = "productList",
            fields = ApiFields.PRODUCT_LIST,
            params = params,
            signed = true,
            sender = { net.apiRef.productList(it) },
            callback = mapCallback(callback, { data -> Mappers.products(data) }, { list ->
                if (list.isNotEmpty()) {
                    // An empty response keeps the previous prices, so createOrder's check still
                    // has them; a non-empty one replaces the cache wholesale, dropping ids absent
                    // from the new list.
                    productCache.clear()
                    // Keyed by productId; if an id appears twice in the list, the later entry
                    // wins.
                    list.forEach { productCache[it.productId] = it }
                }
            })
        )
    }

    override fun createOrder(
        productId: String,
        amount: Int,
        payType: String,
        rawOptions: OrderOptions,
        callback: SdkCallback<OrderTicket>
    ): NetCall {
        val partnerOpenId = session.partnerOpenId
        // An empty openid means no login session, so this fails with the AUTH category rather than
        // a validation error; the checks run in order and the first failure wins.
        if (partnerOpenId.isEmpty()) {
            callback.dispatchFailure(
                SdkException(
                    code = "PARTNER_OPENID_INVALID",
                    message = "未登录，不能下单",
                    category = SdkErrorCategory.AUTH
                )
            )
            return NetCall()
        }
        if (productId.isBlank()) {
            callback.dispatchFailure(SdkException.validation("productId 不能为空"))
            return NetCall()
        }
        // Amount is in fen: 0 or -100 is rejected here, while 1 passes.
        if (amount <= 0) {
            callback.dispatchFailure(SdkException.validation("下单金额必须大于 0（单位：分）"))
            return NetCall()
        }

        // The required-field check and every later read use the normalized copy, never rawOptions.
        val options = rawOptions.normalized()
        val missing = options.missingRequired()
        if (missing != null) {
            callback.dispatchFailure(
                SdkException.validation(
                    "下单缺少必填字段 ${missing}：serverId/roleId/productName 由游戏方在 OrderOptions " +
                        "里给，SDK 没有它们的来源，也不替游戏猜（roleId 猜错等于把这单归到另一个角色身上）"
                )
            )
            return NetCall()
        }

        // 缓存里有该商品时，传入金额必须与登记价格一致
        val cachedProduct = productCache[productId]
        // Example: cached price 600 with amount 648 is rejected. A productId that is not in the
        // cache skips this check, and the amount is sent as given.
        if (cachedProduct != null && cachedProduct.amount != amount) {
            callback.dispatchFailure(
                SdkException.validation(
                    "商品 $productId 的登记价格是 ${cachedProduct.amount} 分，传入 $amount 分不一致；请使用 productList 返回的 amount 下单"
                )
            )
            return NetCall()
        }

        val params = mutableParams()
        params.putCommon(config)
        params["partnerOpenId"] = partnerOpenId
        params["serverId"] = options.serverId
        params["productId"] = productId
        params["amount"] = amount.toString()
        params["ext"] = options.ext
        params["payType"] = payType
        // The token is read at call time, so it reflects the current session.
        params["token"] = session.token
        params["gameId"] = config.gameId
        params.putDeviceFields(net.appContext)

        // Sent unsigned; the package id and the options' unsignedFields are passed separately as
        // unsignedExtras rather than in params.
        return net.send(
            endpoint = "order",
            fields = ApiFields.ORDER,
            params = params,
            signed = false,
            sender = { net.apiRef.createOrder(it) },
            callback = mapCallback(callback, { data -> Mappers.orderTicket(data) }),
            unsignedExtras = PackageId.asUnsignedParam() + options.unsignedFields()
        )
    }

    override fun relaunchPay(
        gameOrderId: String,
        payType: String,
        callback: SdkCallback<OrderTicket>
    ): NetCall {
        val partnerOpenId = session.partnerOpenId
        // Only gameOrderId and payType are validated; partnerOpenId is read and sent whatever its
        // value.
        if (gameOrderId.isBlank() || payType.isBlank()) {
            callback.dispatchFailure(SdkException.validation("gameOrderId 与 payType 均不能为空"))
            return NetCall()
        }
        val params = mutableParams()
        params["channelKey"] = ChannelKey.value
        params["partnerOpenId"] = partnerOpenId
        params["gameOrderId"] = gameOrderId
        params["payType"] = payType
        params["token"] = session.token
        params["version"] = config.packageVersion
        params["gameId"] = config.gameId
        params.putDeviceFields(net.appContext)

        return net.send(
            endpoint = "pay",
            fields = ApiFields.PAY,
            params = params,
            signed = false,
            sender = { net.apiRef.pay(it) },
            callback = mapCallback(callback, { data -> Mappers.orderTicket(data) })
        )
    }

    override fun queryOrder(gameOrderId: String, callback: SdkCallback<OrderInfo>): NetCall {
        val partnerOpenId = session.partnerOpenId
        if (partnerOpenId.isEmpty()) {
            callback.dispatchFailure(
                SdkException(
                    code = "PARTNER_OPENID_INVALID",
                    message = "未登录，不能查询订单",
                    category = SdkErrorCategory.AUTH
                )
            )
            return NetCall()
        }
        if (gameOrderId.isBlank()) {
            callback.dispatchFailure(SdkException.validation("gameOrderId 不能为空"))
            return NetCall()
        }
        val params = mutableParams()
        params["channelKey"] = ChannelKey.value
        params["partnerOpenId"] = partnerOpenId
        params["gameOrderId"] = gameOrderId
        params["gameId"] = config.gameId
        params["token"] = session.token

        // Unlike order and pay, the query is sent with signing on.
        return net.send(
            endpoint = "order/query",
            fields = ApiFields.ORDER_QUERY,
            params = params,
            signed = true,
            sender = { net.apiRef.queryOrder(it) },
            callback = mapCallback(callback, { data -> Mappers.orderInfo(data) })
        )
    }
}
