/*
 * Username and password request body with a lazily created shared instance and chainable setters,
 * as in ActivationReq.get().setUsername(u).setPassword(p).
 */
package com.fenlavo.brandintegrity.models.request

import com.fenlavo.brandintegrity.models.BaseModel

class ActivationReq(
        var username: String,
        var password: String
)
: BaseModel()
{
    companion object
    {
        // The getter creates an empty instance on first read, so get() never finds null.
        private var instance: ActivationReq? = null
        get() {
            if(field == null) field = ActivationReq("", "")
            return field
        }

        fun get(): ActivationReq { return instance!! }
    }

    /**
     * The JVM names avoid a clash with the property's generated setters, which share these
     * signatures but return void.
     */
    @JvmName("setUsername_2")
    fun setUsername(username: String): ActivationReq {
        this.username = username
        return this
    }

    @JvmName("setPassword_2")
    fun setPassword(password: String): ActivationReq {
        this.password = password
        return this
    }
}
