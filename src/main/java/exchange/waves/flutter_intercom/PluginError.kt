package exchange.waves.flutter_intercom

/**
 * The errors that the plugin reports to Flutter: the code goes as its string form, and the message
 * is a format whose placeholders Result.throwError fills.
 */
enum class PluginError(val code: Int, val message: String) {
    /**
     * Filled in order, as the tests show: the expected count, then the names, e.g. "2 (apiKey,
     * appId)".
     */
    WRONG_ARGUMENTS_NUMBER(1, "Wrong number of arguments: expected %s (%s)"),
    REQUIRED_ARGUMENTS_EXPECTED(2, "Required arguments expected: %s")
}
