package xc

class StateResult<T>(val code: Int, val msg: String, val data: T?)
