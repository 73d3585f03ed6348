package app.errors

/** Identifies the error a RedBox shows. */
class ErrorCookie(val id: Int = 0)
