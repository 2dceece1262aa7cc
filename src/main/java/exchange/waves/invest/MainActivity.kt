/*
 * Hosts Flutter content through FlutterFragmentActivity without overriding or adding any behavior.
 */
package exchange.waves.invest

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity()
