/*
 * A pause-or-dispose result that calls FeedViewModel.onInactive when the lifecycle pauses or the
 * effect leaves composition.
 */
package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class OnInactiveEffect(
    val scope: LifecycleResumePauseEffectScope,
    val vm: FeedViewModel,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        vm.onInactive()
    }
}
