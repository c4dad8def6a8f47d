package com.ralsanex.paysdk

/**
 * SDK 错误分类。
 */
enum class SdkErrorCategory { NETWORK, TIMEOUT, PROTOCOL, BUSINESS, AUTH, PAY, VALIDATION, INTERNAL }
