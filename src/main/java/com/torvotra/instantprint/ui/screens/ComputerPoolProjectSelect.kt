/*
 * Click callback that stores the given project's projectId in the shared selection state when
 * invoked.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.PrintPoolProject

class ComputerPoolProjectSelect(
    private val project: PrintPoolProject,
    private val selectedProjectId: MutableState<String>
) : () -> Unit {
    /**
     * Holds only references, so each invocation reads projectId afresh.
     */
    override fun invoke() {
        selectedProjectId.value = project.projectId
    }
}
