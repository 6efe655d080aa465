/*
 * Fetches a file's content from the knowledge store. It looks up the latest version id by folder
 * name and file name, then loads that version's bytes into an in-memory stream.
 */
package de.fenralia.clarity.files

import com.niku.dms.util.FileUtil

import de.fenralia.clarity.logging.CommonLogger

import groovy.sql.Sql

class DMSUtils {

    static CommonLogger log = new CommonLogger(DMSUtils)

    static ByteArrayInputStream getFileFromKS(Sql sql, String directory, String fileName) {

        // Names are compared case-insensitively, and only latest versions count. When several rows
        // match, firstRow keeps just the first. The GString placeholders become bind parameters.
        def versionId = sql.firstRow("""
          SELECT flver.id as versionId
          FROM clb_dms_files fl
              INNER JOIN clb_dms_folders folder ON folder.id = fl.parent_folder_id
              INNER JOIN clb_dms_versions flver ON flver.file_id = fl.id
              WHERE flver.is_latest = 1
              AND UPPER(folder.name) = UPPER(${directory})
              AND UPPER(fl.name) = UPPER(${fileName})
        """)?.versionId as Long

        // A missing row or id returns null, so callers must check the result.
        if (!versionId) {
            this.log.error("File $fileName could not be found in knowledge store.")
            return null

        } else {
            def byteArray = FileUtil.retrieveFileData(versionId)
            return new ByteArrayInputStream(byteArray)
        }
    }
}
