package com.selnenor.app.data

/** 一个枪械代码 */
data class GunCode(
    val weapon: String,
    val code: String,
    val description: String,
    val value: String,
    val likes: String,
)
