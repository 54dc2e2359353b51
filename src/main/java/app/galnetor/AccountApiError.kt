/*
 * Exception that carries a failed request's HTTP status and message.
 */
package app.galnetor

class AccountApiError(val status: Int, message: String) : Exception(message)
