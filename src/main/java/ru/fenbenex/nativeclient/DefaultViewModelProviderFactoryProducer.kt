/*
 * Supplies the activity's current default ViewModel factory each time it is invoked, as a producer
 * function.
 */
package ru.fenbenex.nativeclient

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelProviderFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
