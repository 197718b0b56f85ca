/*
 * Declares an Android activity that shows Flutter content using only the behavior inherited from
 * FlutterActivity.
 */
package com.dratatro.shenlongjiasu

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
