/*
 * Sets the receiver's onChanged to an AttachAction for project and returns the receiver, cast
 * unchecked to T.
 */
package com.daldario.zongzi.timeline

fun <T : Attachable> Attachable.attach(project: Project): T {
    onChanged = AttachAction(this, project)
    return this as T
}
