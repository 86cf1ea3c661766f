/*
 * Returns the activity's ViewModelStore each time it is invoked, serving as a store producer.
 */
package ru.fenbenex.nativeclient

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
