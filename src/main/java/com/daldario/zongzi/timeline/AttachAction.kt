/*
 * A callback that, when invoked, writes the attachment to the shared Realm and stamps the project
 * within one transaction.
 */
package com.daldario.zongzi.timeline

import com.daldario.zongzi.realm.RealmHolder
import io.realm.Realm

class AttachAction (private val attachment: Attachable, private val project: Project) : () -> Unit {
    override operator fun invoke() {
        RealmHolder.realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                // Inserts the attachment, or overwrites the stored row that has the same primary
                // key.
                realm.copyToRealmOrUpdate(attachment)
                // Uses the project's stored copy if there is one; otherwise the project is copied
                // into the realm.
                var managedProject: Project? = project.managedIn(realm)
                if (managedProject == null) {
                    managedProject = project.findOrCreate(realm)
                }
                // One timestamp goes to both the in-memory project and its stored copy, so the two
                // agree.
                val now = System.currentTimeMillis()
                project.assignCreatedAt(now)
                managedProject.assignCreatedAt(now)
            }
        })
    }
}
