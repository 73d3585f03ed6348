/*
 * Holds a status code with an optional message, and toString returns only the code.
 */
package app.status

data class StatusCode(
    val code: String,
    val message: String?
) {
    companion object {
        val UNKNOWN = StatusCode("UNKNOWN", null)
    }

    override fun toString(): String = code
}
