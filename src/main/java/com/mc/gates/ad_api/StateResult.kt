/*
 * A status code and message with optional data, as configState carries the config.
 */
package com.mc.gates.ad_api

class StateResult<T>(val code: Int, val msg: String, val data: T?)
