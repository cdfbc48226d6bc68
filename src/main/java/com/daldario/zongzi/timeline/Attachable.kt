/*
 * A Realm model whose onChanged callback can be swapped, which attach does.
 */
package com.daldario.zongzi.timeline

import io.realm.RealmModel

interface Attachable : RealmModel {
    var onChanged: () -> Unit
}
