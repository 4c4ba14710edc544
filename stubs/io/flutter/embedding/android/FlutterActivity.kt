/*
 * Stand-in for the Flutter embedding's FlutterActivity, which no registry serves: an Activity that
 * creates a FlutterEngine on create, hands it to configureFlutterEngine and keeps it, so that the
 * Dart side can send method calls through its messenger.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
