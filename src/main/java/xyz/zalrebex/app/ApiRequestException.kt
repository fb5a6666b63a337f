/*
 * Carries the HTTP status of a failed API call and whether a retry may succeed.
 */
package xyz.zalrebex.app

class ApiRequestException(
  val statusCode: Int,
  message: String,
) : IllegalStateException(message) {
  /**
   * True for 408, 425, 429 and every 5xx status; other 4xx codes are treated as final.
   */
  val isRetryable: Boolean
    get() = statusCode == 408 || statusCode == 425 || statusCode == 429 || statusCode in 500..599
}
