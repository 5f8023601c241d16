/*
 * Builds the refresh-token request body from the refresh token held by the BIUtil.get result for
 * the given context.
 */
package com.fenlavo.brandintegrity.models.request

import android.content.Context

import com.fenlavo.brandintegrity.comms.BIUtil

/**
 * Request data sent to the RefreshToken API
 */
class RefreshTokenReq(
        var refreshToken: String
)
{
    companion object
    {
        fun get(context: Context): RefreshTokenReq
        {
            val result = BIUtil.get(context)
            return RefreshTokenReq(result.refreshToken)
        }
    }
}
