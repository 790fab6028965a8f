// Stand-in for androidx.core's ViewGroup.children (androidx.core:core-ktx), which no registry here
// serves: the children of a view group, in order.
package androidx.core.view

import android.view.View
import android.view.ViewGroup

val ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }
