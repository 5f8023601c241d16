/*
 * Declares an empty request type with no properties, constructor arguments or methods.
 */
package com.fenlavo.brandintegrity.models.request

class UpdateProfileImageReq
