/*
 * Wraps the system clock as epoch milliseconds for creation timestamps.
 */
package com.valrebex.bigpicturesdk.utils.extension

fun currentTimeMillis(): Long = System.currentTimeMillis()
