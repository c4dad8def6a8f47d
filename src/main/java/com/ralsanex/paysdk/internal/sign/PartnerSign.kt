/*
 * The request signature the partner server checks: the parameters other than "sign", keys sorted
 * ascending, joined as "k=v&..." with empty values included, then "&key=<gameKey>" appended, and the
 * lowercase hex MD5 of that UTF-8 text.
 */
package com.ralsanex.paysdk.internal.sign

import java.security.MessageDigest

/** 合作方接口签名。 */
internal object PartnerSign {

    fun sign(params: Map<String, String>, key: String): String {
        val text = params.filterKeys { it != "sign" }.toSortedMap().entries
            .joinToString("") { "${it.key}=${it.value}&" } + "key=$key"
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
