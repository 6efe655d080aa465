/*
 * Stand-in for the Clarity server's document store access: reads a file version's content from the
 * CLB_DMS_VERSIONS table of the stand-in database.
 */
package com.niku.dms.util

import clarity.stub.ClarityHost
import groovy.sql.Sql

class FileUtil {

    static byte[] retrieveFileData(Long versionId) {
        ClarityHost.connect().withCloseable { connection ->
            new Sql(connection).firstRow('SELECT file_data FROM clb_dms_versions WHERE id = ?', [versionId])?.file_data
        }
    }
}
