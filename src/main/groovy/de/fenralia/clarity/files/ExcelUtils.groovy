/*
 * Reads an .xlsx workbook with Apache POI into one list per read sheet, where each row is a map
 * from header value to cell value. For each sheet, readExcelFile picks a SheetConfig and
 * normalises its row indices. It then builds the header either from a header row or as column
 * numbers. Rows from the first entry row onward are turned into strings or raw POI cells and
 * paired with the header. Results are stored in the order the sheets were processed, so skipped
 * sheets leave no gaps.
 */
package de.fenralia.clarity.files

import de.fenralia.clarity.logging.CommonLogger
import java.text.SimpleDateFormat
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelUtils {

    static CommonLogger log = new CommonLogger(ExcelUtils)

    /**
     * Configures the structure of an excel sheet.
     *   headerRowIdx:       Zero-based row index of the header. If it has a value below zero, the header will be
     *                       replaced by a list of zero-based numbers: [ 0, 1, 2 ... numberOfColumns-1 ] and columns
     *                       will be accessed in the returned data with those numbers.
     *   numberOfColumns:    Number of columns to return. If the header is set, it is replaced by the number of
     *                       non-blank header cells. If headerRowIdx is negative, must have a value of greater than zero.
     *   firstEntryRowIdx:   Zero-based row index at which entries start. If the value is not greater than
     *                       headerRowIdx, it will be set to headerRowIdx+1. Negative values are set to zero.
     */
    static class SheetConfig {
        int headerRowIdx = 0, firstEntryRowIdx = 0, numberOfColumns = 0
    }

    /**
     * Groovy map coercion builds a SheetConfig here. Once readExcelFile normalises it on first
     * use, firstEntryRowIdx becomes 1 (0 <= 0, so 0+1), which gives the header-in-first-row
     * behaviour described below.
     */
    final static SheetConfig DEFAULT_SHEET_CONFIG = [headerRowIdx: 0, numberOfColumns: 0, firstEntryRowIdx: 0]

    /**
     * The trailing 'Z' is emitted as a literal character, and no time zone is set on this
     * formatter.
     */
    final static SimpleDateFormat UTC_TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

    /**
     * Reads data from Excel sheets. Data is returned in a structure that resembles the sheets and their rows with data
     * in them, with each row being represented by a map of header name or header number to its cell value.
     * The sheetConfigs parameter further determines which rows of a sheet are treated as a header, which are treated as
     * entries, and how many columns need to be taken into account.
     * Sheets are iterated in the order that they appear inside the workbook. By specifying a list of sheetsToRead, the
     * data of certain sheets can be discarded. The sheetConfig list can be left empty to default to the behaviour of:
     *     sheetConfigs = [new SheetConfig(headerRowIdx: 0, numberOfColumns: 0, firstEntryRowIdx: 1)],
     * so the whole first row of the sheet will be the header, and entries start with the second row.
     * Numeric and boolan values are converted to strings.
     * If returnCells is set, cells are returned as they are, which is an Apache POI Cell interface. Values will thus
     * have to be retrieved in subsequent steps, depending on the type.
     * @param excelFile         The .xlsx file to read
     * @param sheetConfigs      Optional (but important)
     * @param sheetsToRead      Optional
     * @param returnCells       Optional (default false). If false, return strings (null for blank cells)
     * @return the rows of each read sheet, or null if the file is not valid
     */
    static List<List<Map>> readExcelFile(File excelFile,
                                         List<SheetConfig> sheetConfigs = null,
                                         List<Integer> sheetsToRead = null,
                                         boolean returnCells = false) {

        // Returns null, not an empty list, when FileUtils rejects the file, so callers must tell
        // that apart from a workbook with no rows.
        if (!FileUtils.isValidFile(excelFile))
            return null

        List sheetList = []
        // A copy of the shared formatter for this call alone, as SimpleDateFormat is not safe for
        // concurrent calls.
        SimpleDateFormat timestampFormat = UTC_TIMESTAMP.clone()

        // withInputStream closes the stream once the closure ends, so the workbook is fully parsed
        // inside it.
        excelFile.withInputStream { inputStream ->

            def workbook = new XSSFWorkbook(inputStream)

            // Counts only the sheets actually read. It selects which sheetConfigs entry applies
            // and which slot of the result is filled.
            Integer processedSheets = 0

            (0..<workbook.numberOfSheets).each { sheetNumber ->

                // Process only those sheets that are to be read.
                if (sheetsToRead && !sheetsToRead.contains(sheetNumber))
                    // Sheet numbers in sheetsToRead are zero-based workbook positions. A null or
                    // empty list reads every sheet, since both are false in Groovy truth.
                    return

                // If it exists, the used sheetConfig is the one from  the ith position
                // of the received sheetConfigs, where i corresponds to the count of processed sheets

                def config = (sheetConfigs && processedSheets < sheetConfigs.size() && sheetConfigs[processedSheets])
                        ? sheetConfigs[processedSheets]
                        : DEFAULT_SHEET_CONFIG

                // The parsing routine will work the better, the clearer the parameters are

                if (config.firstEntryRowIdx <= config.headerRowIdx) {
                    // This and the next check write into the chosen config object itself, so a
                    // caller's SheetConfig, or DEFAULT_SHEET_CONFIG, keeps the adjusted values
                    // afterwards. Example: headerRowIdx -1 with firstEntryRowIdx -5 becomes -1+1 =
                    // 0.
                    config.firstEntryRowIdx = config.headerRowIdx + 1
                }
                if (config.firstEntryRowIdx < 0) {
                    config.firstEntryRowIdx = 0
                }

                XSSFSheet sheet = workbook.getSheetAt(sheetNumber)

                def header
                def columns

                // Use the header row to imply how many columns to read

                if (config.headerRowIdx >= 0) {
                    // findAll iterates the row's existing cells and keeps those whose trimmed text
                    // is non-empty. The header therefore holds only non-blank titles, each read
                    // from its own column, and their count overrides any numberOfColumns given.
                    def titleCells = sheet.getRow(config.headerRowIdx).findAll { it.toString().trim() }
                    header = titleCells.collect { it.toString() }
                    columns = titleCells*.columnIndex
                    config.numberOfColumns = header.size()
                }
                else {
                    // With a negative header index, the keys are 0..numberOfColumns-1. With
                    // numberOfColumns 0 this range is empty, so every row map is empty and nothing
                    // is returned for that sheet.
                    header = (0..<config.numberOfColumns).toList()
                    columns = header
                }

                log.info("Implied config of Excel sheet ${sheetNumber}: headerRowIdx = ${config.headerRowIdx} ; " +
                   "numberOfColumns = ${config.numberOfColumns} ; firstEntryRowIdx = ${config.firstEntryRowIdx}")

                // Provide rows of the current sheet as a map of the header to the current cell values
                def rowsList = new ArrayList()

                // rowIterator yields only rows that exist in the file. dropWhile skips those
                // before firstEntryRowIdx, then passes all remaining rows through.
                sheet.rowIterator().dropWhile { it.rowNum < config.firstEntryRowIdx }.each { Row row ->
                    def cellsOrStrings = columns.collect { cellNr ->
                        Cell cell = row.getCell(cellNr, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL)
                        // RETURN_BLANK_AS_NULL makes both missing and blank cells arrive here as
                        // null, so they map to null in either output mode.
                        if (!cell)
                            return null
                        else if (returnCells) {
                            return cell
                        }
                        // Otherwise return the cell value as a string
                        switch (cell.getCellType()) {
                            case CellType.STRING:
                                return cell.getRichStringCellValue().getString().trim()
                            case CellType.NUMERIC:
                                // Date-formatted numbers become timestamp strings instead of their
                                // serial day number.
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    return timestampFormat.format(cell.getDateCellValue())
                                }
                                def number = cell.getNumericCellValue()
                                // Whole numbers lose their decimal part, so 3.0 gives "3" while
                                // 2.5 stays "2.5".
                                return (number == Math.floor(number)) ? ((long) number).toString() : number.toString()
                            case CellType.BOOLEAN:
                                // Booleans are encoded as '1' for true and '0' for false.
                                return cell.getBooleanCellValue() ? '1' : '0'
                            case CellType.FORMULA:
                                // The formula text is returned, not its computed result.
                                return cell.getCellFormula().trim()
                            default:
                                return cell.toString().trim()
                        }
                    }
                    // Transpose the cell values with the header information and collect as map
                    def rowMap = [header, cellsOrStrings].transpose().collectEntries()
                    // transpose pairs the header with the cell values by position, stopping at the
                    // shorter list. Null cell values still create entries, so a map is empty only
                    // when the header is empty.
                    if (rowMap) // Only add non-empty maps
                        rowsList.add(
                            // Add this row of the current sheet
                            rowMap
                        )
                }

                // Add collected rows to result
                sheetList[processedSheets] = rowsList

                // The increment happens only after a sheet is stored, so the next read sheet uses
                // the next config and result slot.
                processedSheets++
            }
        }

        sheetList
    }
}
