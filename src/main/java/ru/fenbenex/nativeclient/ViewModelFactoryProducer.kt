/*
 * Wraps an activity as a no-argument function that returns that activity's default ViewModel
 * factory.
 */
package ru.fenbenex.nativeclient

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    /**
     * The factory is read from the activity on every call, not stored here.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
