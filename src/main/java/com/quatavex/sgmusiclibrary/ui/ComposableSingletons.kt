package com.quatavex.sgmusiclibrary.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Compose-generated holders for the composable lambdas used by MiniPlayerBar.
 */
object ComposableSingletons {
    /**
     * Being an object val, the lambda is created once on first access and the same instance is
     * reused on every composition.
     */
    object MiniPlayerBarKt {
        // "Next" icon shown in the mini player bar.
        @Suppress("UNCHECKED_CAST")
        internal val nextIcon: (Composer, Int) -> Unit = composableLambdaInstance(
            463755160,
            false,
            @Composable {
                // The icon has no click handling of its own; contentDescription is the label
                // accessibility services announce.
                Icon(
                    imageVector = Icons.Filled.SkipNext,
                    contentDescription = "Next",
                )
            },
        ) as (Composer, Int) -> Unit
    }
}
