package com.dralanix.uniwebview

/**
 * Methods on the Unity side that messages are sent to; the constant's name is the method's name.
 */
enum class UnityMethod {
    MessageToCsharp,
}
