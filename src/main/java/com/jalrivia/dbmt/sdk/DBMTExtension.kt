package com.jalrivia.dbmt.sdk

import java.text.SimpleDateFormat
import java.util.Date

/**
 *@title: Long的扩展 - 时间格式化
 *@description: 时间戳转化为精确到秒的格式
 */
fun Long.toFormat(): String {
    // Uses the JVM default time zone; a new formatter per call avoids sharing the non-thread-safe
    // SimpleDateFormat.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(this))
}
