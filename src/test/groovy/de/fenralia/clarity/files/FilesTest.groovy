/*
 * Tests FileUtils listing, copying and deleting, and ExcelUtils reading workbooks into lists of
 * row maps, all inside a JUnit temp directory. Each test starts from a.txt, b.csv and sub/c.txt,
 * rebuilt before every test, so tests that move or delete files don't affect each other.
 */
package de.fenralia.clarity.files

import com.niku.union.config.ConfigurationManager
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.concurrent.Callable
import java.util.concurrent.Executors

import static org.junit.jupiter.api.Assertions.*

class FilesTest {

    @TempDir
    File dir
    // a gets modification time 2000 ms and c gets 3000 ms, so c counts as newer; only a and c
    // match the '.txt' pattern used below.
    File a, b, c

    @BeforeEach
    void createFiles() {
        a = new File(dir, 'a.txt').tap { text = 'a'; lastModified = 2000 }
        b = new File(dir, 'b.csv').tap { text = 'b' }
        c = new File(dir, 'sub/c.txt').tap { parentFile.mkdirs(); text = 'c'; lastModified = 3000 }
    }

    @Test
    void findsClarityDirFromInstallDir() {
        ConfigurationManager.instance.resourceLocator.installDir = dir.path
        // A set NIKU_HOME environment variable takes precedence over the install directory.
        assertEquals(System.getenv('NIKU_HOME') ?: dir.path, FileUtils.findClarityDir())
    }

    @Test
    void listsFilesByPatternRecursivelyAndByDate() {
        assertEquals(['a.txt'], FileUtils.getFilesInDir(dir, ~/.*\.txt/)*.name)
        // Without the recursive flag only top-level matches come back; with it sub/c.txt is added.
        // The list is sorted because its order isn't part of the check.
        assertEquals(['a.txt', 'c.txt'], FileUtils.getFilesInDir(dir, ~/.*\.txt/, true)*.name.sort())
        // By date, newest comes first (c at 3000 before a at 2000); the extra true argument turns
        // this into oldest first.
        assertEquals(['c.txt', 'a.txt'], FileUtils.getFilesInDirByDate(dir, ~/.*\.txt/, true)*.name)
        assertEquals(['a.txt', 'c.txt'], FileUtils.getFilesInDirByDate(dir, ~/.*\.txt/, true, true)*.name)
        // Passing a plain file instead of a directory gives null, not an empty list.
        assertNull(FileUtils.getFilesInDir(a))
    }

    @Test
    void copiesFilesAndDirectories(@TempDir File other) {
        def copy = new File(other, 'copy')
        // Only '.txt' files are copied, and the sub folder is kept in the copy; b.csv is left out.
        FileUtils.copyDirectory(dir, copy, ~/.*\.txt/)
        assertEquals([true, true, false], ['a.txt', 'sub/c.txt', 'b.csv'].collect { new File(copy, it).exists() })
        // A file as the source of copyDirectory copies nothing and creates no target.
        FileUtils.copyDirectory(a, new File(other, 'none'))
        assertFalse(new File(other, 'none').exists())

        def target = new File(other, 'x/a.txt')
        FileUtils.copyFile(a, target)
        b.text = 'new'
        // Without flags an existing target is kept, so it still holds 'a'.
        FileUtils.copyFile(b, target)
        assertEquals('a', target.text)
        // With both flags true the target is overwritten and the source b is removed, so the copy
        // acts as a move.
        FileUtils.copyFile(b, target, true, true)
        assertEquals('new', target.text)
        assertFalse(b.exists())
        // copyFile does nothing for a directory source.
        FileUtils.copyFile(new File(dir, 'sub'), new File(other, 'sub'))
        assertFalse(new File(other, 'sub').exists())
    }

    @Test
    void deletesFilesAndDirectories() {
        FileUtils.deleteFile(a, true)
        assertFalse(a.exists())
        // Deleting a file that no longer exists doesn't throw, with or without the flag.
        FileUtils.deleteFile(a)
        FileUtils.deleteFile(a, true)
        FileUtils.deleteDirectory(new File(dir, 'sub'))
        assertFalse(new File(dir, 'sub').exists())
    }

    @Test
    void readsSheetsWithTheirConfigs() {
        def date = new GregorianCalendar(2026, 0, 2).time
        def workbook = new XSSFWorkbook()
        def dateStyle = workbook.createCellStyle().tap { dataFormat = workbook.creationHelper.createDataFormat().getFormat('yyyy-mm-dd') }
        workbook.createSheet('People').with {
            // The blank header ' ' in column 4 yields no key in the row maps below.
            createRow(0).with { ['Name', 'Count', 'Date', 'Flag', ' ', 'Note'].eachWithIndex { v, i -> createCell(i).cellValue = v } }
            createRow(1).with {
                // ' Ann ' is trimmed when read; column 4 stays empty and column 5 carries a note.
                createCell(0).cellValue = ' Ann '; createCell(1).cellValue = 3; createCell(2).cellValue = date
                getCell(2).cellStyle = dateStyle; createCell(3).cellValue = true; createCell(5).cellValue = 'n'
            }
            createRow(2).with { createCell(0).cellValue = 'Bob'; createCell(1).cellValue = 2.5; createCell(3).cellValue = false }
        }
        workbook.createSheet('Skipped').createRow(0).createCell(0).cellValue = 'x'
        workbook.createSheet('Plain').with { createRow(0).with { createCell(0).cellValue = 'p'; createCell(1).cellValue = 3400000000d } }
        def file = new File(dir, 'book.xlsx')
        file.withOutputStream { workbook.write(it) }

        // Configs line up with the chosen sheet indexes [0, 2]: People uses the default (null)
        // config, Plain has no header row and two columns, and the unlisted Skipped sheet isn't
        // read.
        def sheets = ExcelUtils.readExcelFile(file, [null, new ExcelUtils.SheetConfig(headerRowIdx: -1, numberOfColumns: 2)], [0, 2])
        // Every value comes back as text: whole numbers without a fraction, 3400000000 without
        // exponent notation, booleans as '1' and '0', a date-styled cell as ISO text ending in Z,
        // missing cells as null, and headerless columns keyed by index.
        assertEquals([[[Name: 'Ann', Count: '3', Date: '2026-01-02T00:00:00Z', Flag: '1', Note: 'n'],
                       [Name: 'Bob', Count: '2.5', Date: null, Flag: '0', Note: null]],
                      [[0: 'p', 1: '3400000000']]], sheets)
        // A workbook file that doesn't exist gives null.
        assertNull(ExcelUtils.readExcelFile(new File(dir, 'missing.xlsx')))
    }

    @Test
    void readsDatesInConcurrentCalls() {
        def workbook = new XSSFWorkbook()
        // Built-in data format 14 is one of Excel's date formats, so these cells are read as
        // dates.
        def dateStyle = workbook.createCellStyle().tap { dataFormat = 14 }
        // Row i holds the date i days after the epoch, so the 1000 rows all format to different
        // text.
        workbook.createSheet().with { (0..<1000).each { i -> createRow(i).createCell(0).with { cellValue = new Date(i * 86400000L); cellStyle = dateStyle } } }
        def file = new File(dir, 'dates.xlsx')
        file.withOutputStream { workbook.write(it) }
        def config = [new ExcelUtils.SheetConfig(headerRowIdx: -1, numberOfColumns: 1)]
        def expected = ExcelUtils.readExcelFile(file, config)
        def pool = Executors.newFixedThreadPool(4)
        // Four reads running at once in the pool must each return the same rows as the lone read
        // above.
        assertEquals([expected] * 4, pool.invokeAll((1..4).collect { { -> ExcelUtils.readExcelFile(file, config) } as Callable })*.get())
        pool.shutdown()
    }
}
