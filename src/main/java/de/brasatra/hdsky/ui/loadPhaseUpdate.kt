package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

import kotlinx.coroutines.flow.update

// Progress updates are only applied while the owning session is still the active one.
internal fun TvHybridController.loadPhaseUpdate(owner: EmbySession): (String, Int, Int) -> Unit =
    { currentPhase, currentPage, totalPages ->
        if (session() == owner) {
            // running and completed are always opposites, decided by exact equality with one phase
            // literal; any other phase text marks the install running. A null directoryInstall is
            // left unchanged.
            state.update { current ->
                current.copy(
                    directoryInstall =
                        current.directoryInstall?.copy(
                            running = currentPhase != "\u5df2\u5b8c\u6210",
                            completed = currentPhase == "\u5df2\u5b8c\u6210",
                            message = currentPhase,
                            done = currentPage,
                            total = totalPages,
                        ),
                )
            }
        }
    }
