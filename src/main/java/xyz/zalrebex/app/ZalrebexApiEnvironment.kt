/*
 * Lists the two API environments, each with a lowercase label for messages.
 */
package xyz.zalrebex.app

enum class ZalrebexApiEnvironment(val displayName: String) {
  Prod("prod"),
  Dev("dev"),
}
