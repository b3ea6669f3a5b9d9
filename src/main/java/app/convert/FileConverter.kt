/*
 * Flattens a group's shared file into a string-keyed map of its id, name, owner and size.
 */
package app.convert

import com.hyphenate.chat.EMMucSharedFile

object FileConverter {
    fun sharedFileToMap(file: EMMucSharedFile) = hashMapOf<String, Any?>(
        "fileId" to file.fileId,
        "fileName" to file.fileName,
        "owner" to file.fileOwner,
        "fileSize" to file.fileSize
    )
}
