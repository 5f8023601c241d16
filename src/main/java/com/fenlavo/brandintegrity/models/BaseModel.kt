/*
 * toString gives any subclass a JSON dump built by a fresh Gson on each call.
 */
package com.fenlavo.brandintegrity.models

import com.google.gson.Gson

open class BaseModel
{
	override fun toString(): String
	{
		return Gson().toJson(this).toString()
	}
}
