/*
 * Reflective access to host objects whose classes the module cannot link against: fields and
 * no-argument methods are looked up by name through the class hierarchy.
 */
package io.github.valvolin.hyperwave.module

import java.lang.reflect.Field
import java.lang.reflect.Method

object Reflect {
    /**
     * Reads the named field of target, declared by its class or a superclass.
     */
    @JvmStatic
    fun field(target: Any, name: String): Any? = findField(target.javaClass, name).get(target)

    /**
     * Calls the named no-argument method of target.
     */
    @JvmStatic
    fun call(target: Any, name: String): Any? = findMethod(target.javaClass, name).invoke(target)

    private fun findField(type: Class<*>, name: String): Field {
        var current: Class<*>? = type
        while (current != null) {
            try {
                return current.getDeclaredField(name).apply { isAccessible = true }
            } catch (ignored: NoSuchFieldException) {
                current = current.superclass
            }
        }
        throw NoSuchFieldException("${type.name}.$name")
    }

    private fun findMethod(type: Class<*>, name: String): Method {
        var current: Class<*>? = type
        while (current != null) {
            try {
                return current.getDeclaredMethod(name).apply { isAccessible = true }
            } catch (ignored: NoSuchMethodException) {
                current = current.superclass
            }
        }
        throw NoSuchMethodException("${type.name}.$name()")
    }
}
