/*
 * Lets a factory hand out its instance when a registry asks.
 */
package components

import registry.ComponentRegistry

interface InstanceFactory {
    fun getTarget(container: ComponentRegistry): Any?
}
