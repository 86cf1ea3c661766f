/*
 * Hands out a child coroutine scope per account. Callers record generation when they launch work,
 * then test current() later to drop results from a scope that reset() has since replaced.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Lifetime for one account, scoped under the parent's job. reset() increments the generation and cancels
 * the scope, so work started for an earlier generation can be recognised as stale.
 */
class AccountLifetime(private val parent: CoroutineScope) {
	var generation: Long = 0
		private set
	private var job: CompletableJob = SupervisorJob(parent.coroutineContext[Job])
	var scope: CoroutineScope = CoroutineScope(parent.coroutineContext + job)
		private set

	fun reset() {
		generation++
		job.cancel()
		// A cancelled job cannot start new coroutines, so a fresh supervisor child of the parent's
		// job replaces it.
		job = SupervisorJob(parent.coroutineContext[Job])
		scope = CoroutineScope(parent.coroutineContext + job)
	}

	fun current(value: Long): Boolean = generation == value
}
