/*
 * Stand-in for the social network SDK (com.vk.sdk): its Parcel helpers for a Boolean that may be null.
 */
package com.vk.sdk.util

import android.os.Parcel

fun readNullableBoolean(parcel: Parcel): Boolean? = parcel.readValue(Boolean::class.java.classLoader) as Boolean?

fun writeNullableBoolean(dest: Parcel, value: Boolean?) = dest.writeValue(value)
