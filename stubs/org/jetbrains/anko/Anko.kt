// Stand-in for the two Anko helpers the code calls (Anko is not served here).
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.widget.Toast

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)

fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
