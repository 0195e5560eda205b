package errors

class LoadException(val code: Int, message: String) : Exception(message)
