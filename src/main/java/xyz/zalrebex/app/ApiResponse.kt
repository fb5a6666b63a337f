/*
 * Holds an HTTP status code and the response body as text.
 */
package xyz.zalrebex.app

data class ApiResponse(val statusCode: Int, val body: String)
