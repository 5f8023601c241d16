/*
 * Paging request body for activity, with a start offset and a limit.
 */
package com.fenlavo.brandintegrity.models.request

class GetActivityReq (
    var offset : Int,
    var limit: Int)
{

}
