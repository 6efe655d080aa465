/*
 * Static helpers for finding the install directory and for listing, copying and deleting local
 * files. The validation methods log an error and return false rather than throwing. The listing,
 * copy and delete methods check first and return null or do nothing when validation fails. Listing
 * collects files via eachFile or eachFileRecurse and filters names by full regex match; the date
 * listing and directory copy build on it.
 */
package de.fenralia.clarity.files

import com.niku.union.config.ConfigurationManager

import de.fenralia.clarity.logging.CommonLogger

import groovy.io.FileType

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

class FileUtils {

    static CommonLogger log = new CommonLogger(FileUtils)

    static String findClarityDir() {
        // A non-empty NIKU_HOME wins; otherwise the configuration manager supplies the install
        // directory.
        return System.getenv("NIKU_HOME") ?: ConfigurationManager.instance.resourceLocator.installDir
    }

    static boolean isValidFile(File sourceFile) {

        boolean isValid = true

        if (!sourceFile?.exists()) {
            isValid = false
            this.log.error("Source file '${sourceFile?.getAbsolutePath()}' does not exist.")

        } else if (!sourceFile.isFile()) {
            isValid = false
            this.log.error("Source file '${sourceFile.getAbsolutePath()}' is not a file.")
        }

        return isValid
    }

    static boolean isValidDirectory(File sourceDir) {

        boolean isValid = true

        if (!sourceDir?.exists()) {
            isValid = false
            this.log.error("Source dir ${sourceDir?.getAbsolutePath()} does not exist.")

        } else if (!sourceDir.isDirectory()) {
            isValid = false
            this.log.error("Source dir '${sourceDir.getAbsolutePath()}' is not a directory.")
        }

        return isValid
    }

    static List<File> getFilesInDir(File searchDir, pattern = ~/.*/, recursive = false) {
        if (!isValidDirectory(searchDir)) return null

        List fileList = []

        // The method name is invoked dynamically, so recursive walks subdirectories and otherwise
        // only the top level is listed. FileType.FILES keeps directories out of the result.
        def eachFunc = recursive ? "eachFileRecurse" : "eachFile"
        searchDir."$eachFunc"(FileType.FILES) { File file -> fileList << file }

        // ==~ needs the whole name to match, so ~/txt/ matches a file named txt but not
        // report.txt.
        return fileList.findAll { it.name ==~ pattern }
    }

    static List<File> getFilesInDirByDate(File searchDir, pattern = ~/.*/, recursive = false, oldestFirst = false) {
        if (!isValidDirectory(searchDir)) return null

        List<File> fileList = this.getFilesInDir(searchDir, pattern, recursive)

        // newest first
        fileList = fileList.sort { File a, File b -> b.lastModified() <=> a.lastModified() }

        // Reversing newest-first gives oldest first: timestamps 3,1,2 sort to 3,2,1 and reverse to
        // 1,2,3.
        return oldestFirst ? fileList.reverse() : fileList
    }

    static void copyFile(File sourceFile, File targetFile, overwrite = false, deleteSource = false) {

        if (this.isValidFile(sourceFile)) {

            // With overwrite, an existing target is replaced. Without it, an existing target is
            // only logged and the source is kept.
            if (overwrite) {
                Files.createDirectories(targetFile.parentFile.toPath())
                Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                if (deleteSource) sourceFile.delete()

            } else if (targetFile.exists()) {
                this.log.error("File ${targetFile.getAbsolutePath()} already exists.")

            } else {
                Files.createDirectories(targetFile.parentFile.toPath())
                Files.copy(sourceFile.toPath(), targetFile.toPath())
                if (deleteSource) sourceFile.delete()
            }
        }
    }

    static void copyDirectory(File sourceDir, File targetDir, pattern = ~/.*/) {

        if (!this.isValidDirectory(sourceDir)) return

        List sourceFiles = this.getFilesInDir(sourceDir, pattern, true)
        Path basePath = Paths.get(sourceDir.toString()).toAbsolutePath()

        sourceFiles.each { File f ->
            Path relativePath = basePath.relativize(Paths.get(f.parentFile.getAbsolutePath()))
            // The copy mirrors subfolders: source /a with file /a/x/f.txt yields
            // targetDir/x/f.txt. Files.copy has no replace option here, so an existing target
            // throws.
            Path targetPath = Paths.get(targetDir.toString() + "/" + relativePath?.toString() + "/" + f.name)
            Files.createDirectories(targetPath.parent)

            // skip files not matching the pattern
            if (f.isFile() && !(f.name ==~ pattern)) return null

            Files.copy(f.toPath(), targetPath)
        }
    }

    static void deleteFile(File sourceFile, checkIfExists = false) {
        if (checkIfExists && this.isValidFile(sourceFile)) {
            Files.delete(sourceFile.toPath())
        } else if (!checkIfExists) {
            Files.deleteIfExists(sourceFile.toPath())
        }
    }

    static void deleteDirectory(File sourceDir) {

        if (!this.isValidDirectory(sourceDir)) return

        List fileList = []

        sourceDir.traverse {
            fileList.add(it)
        }

        // delete deepest entries first
        fileList.reverse().each { File file -> file.delete() }

        // The root goes last, because File.delete cannot remove a non-empty directory.
        sourceDir.delete()
    }
}
