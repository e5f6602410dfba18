// Part of the storage stand-in: Robolectric's resolver calls the old 5-argument query, which
// DocumentsProvider makes final and throwing; this shadow hands it to the Bundle form, as Android's resolver does.
package com.quatavex.sgmusiclibrary.host

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject lateinit var realObject: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        realObject.query(uri, projection, null as Bundle?, null)
}
