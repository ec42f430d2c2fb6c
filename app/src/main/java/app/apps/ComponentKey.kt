/*
 * Serves as a map key pairing a component with a user: two keys are equal when both parts are
 * equal, and the hash of both is computed once at construction.
 */
package app.apps

import android.content.ComponentName
import android.os.Parcelable
import android.os.UserHandle
import java.util.Arrays

class ComponentKey(
    private val componentName: ComponentName,
    private val user: UserHandle
) {
    private val hash = Arrays.hashCode(arrayOf<Parcelable?>(componentName, user))

    override fun equals(other: Any?): Boolean {
        if (other is ComponentKey) {
            return componentName == other.componentName
                    && user == other.user
        }
        return false
    }

    override fun hashCode() = hash

    override fun toString() = "ComponentKey(componentName=$componentName, user=$user)"
}
