/*
 * Runs a dialog that imports customised names for terms and term components from one uploaded
 * Excel file. Upload events keep the file URL, base64-serialised, in the page cache under the file
 * list key and show it as a grid row. Clicking OK checks the header row, then runs importData once
 * on a thread pool and closes the dialog. importData validates each row of the first sheet against
 * the term table or the term component table, chosen by the ID column's prefix, and writes the new
 * name for rows that pass. Progress goes to a distributed cache as JSON, and rows that fail are
 * gathered into an error workbook.
 */
package kd.bos.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.enums.TermStatusEnum;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.helper.CacheHelper;
import kd.bos.helper.ExcelImExportUtil;
import kd.bos.helper.ExcelUtil;
import kd.bos.helper.TermReplaceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * This plugin is about import data to wordcomp and termword
 * this class is mainly used for the importing project of intlterm service
 */
public class IntlTermWordImportPlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener {

    /**
     * Column names, used both to read the result set in updateWord and as keys of the map that
     * query fills.
     */
    public static final String FLANID = "flanid";
    public static final String FAPPID = "fappid";
    public static final String FWORDCOMP = "fwordcomp";
    private Log logger = LogFactory.getLog(IntlTermWordImportPlugin.class);

    /**
     * Shared across sessions; each write of the progress JSON under importCTSTermwordProcessFlag
     * gives it a lifetime of 600 seconds.
     */
    protected DistributeSessionlessCache fileHandleCache = CacheHelper.getIntlTermCache();

    /**
     * 导入的实体类型
     */
    private String entity = "t_cts_termword";

    /**
     * 标记CTS的子词条导入处理过程
     */
    private String importCTSTermwordProcessFlag = "importCTSTermwordProcessFlag";

    /**
     * Rebuilt by handle for each workbook and holds curRow, importProgress, lastRow, total, failed
     * and url; importData creates it when an exception comes before handle ever ran.
     */
    private Map<String, Object> progressMap;

    /**
     * 校验或更新失败的数据，用来生成错误文件
     */
    private List<List<String>> validData = new ArrayList<>(10);

    private static final String WORDCOMP = "wordcomp";

    /**
     * Property read from a loaded term component record and compared with the name in the sheet.
     */
    private static final String WORDCOMPCUST = "wordcompcust";

    /**
     * Grid entity that lists uploaded files; each row holds url and name.
     */
    public static final String UPLOAD_URLS = "upload_urls";

    /**
     * Progress key in the cached JSON: 0 to 100 during an import, 100 when finished, -1 after a
     * failure; the OK click treats any other value as an import still running.
     */
    public static final String IMPORT_PROGRESS = "importProgress";

    /**
     * Page cache key for a base64-serialised List of maps, each with a "url" entry; a blank value
     * means nothing has been uploaded.
     */
    public static final String FILE_LIST_ = "_file_list_";

    /**
     * Panel that shows the uploaded file grid.
     */
    public static final String URLSFLEX = "urlsflex";

    /**
     * Keys of the map that existsData fills and that checkRowData and handle read.
     */
    public static final String ERROR_INFO = "errorInfo";

    public static final String IS_CORRECT = "isCorrect";

    @Override
    public void initialize() {
        // The file panel starts visible only when a file list is already cached for this page.
        String cacheUrls = getPageCache().get(FILE_LIST_);
        if (StringUtils.isBlank(cacheUrls)) {
            getView().setVisible(false, URLSFLEX);
        }
        this.addClickListeners("btnok", "btndel", "btnupload", "btndownload");
        Image uploadControl = this.getControl("btnupload");
        uploadControl.addUploadListener(this);
        AbstractGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                LocaleString ls = new LocaleString(ResManager.loadKDString("处理中", "IntlTermWordImportPlugin_0", "bos-intlterm-formplugin", new Object[0]));
                getView().showLoading(ls);
                String cacheUrls = getPageCache().get(FILE_LIST_);
                if (StringUtils.isBlank(cacheUrls)) {
                    getView().showMessage(ResManager.loadKDString("请上传文件，或等待文件上传完成。", "IntlTermWordImportPlugin_1", "bos-intlterm-formplugin", new Object[0]));
                    getView().hideLoading();
                    return;
                }
                // Reads the last import's progress; if it exists and importProgress is neither
                // "100" nor "-1", the click returns without starting again. For example
                // {"importProgress":45} gives "45" and blocks a second run.
                String progress = (String) fileHandleCache.get(importCTSTermwordProcessFlag);
                //用于判别是否重新开始
                if (progress != null) {
                    JSONObject importProgress = JSON.parseObject(progress);
                    progress = importProgress.getString(IMPORT_PROGRESS);
                    if (progress != null && !"100".equals(progress) && !"-1".equals(progress)) {
                        getView().hideLoading();
                        return;
                    }
                }
                // If checkTitle throws, the error is only logged and the import still starts; only
                // a false return stops it.
                try {
                    if (!checkTitle(cacheUrls)) {
                        getView().hideLoading();
                        return;
                    }
                } catch (Exception ex) {
                    logger.error(String.format("检查表头出现错误，错误为: %s", ex));
                }
                // importData runs asynchronously under the flag key while this view returns
                // "success" to its parent and closes, so progress can only be followed through the
                // cache.
                ThreadPools.executeOnceIncludeRequestContext(importCTSTermwordProcessFlag, this::importData);
                getView().returnDataToParent("success");
                getView().close();
                getView().hideLoading();
                break;
            case "btndel":
                IDataModel model = getModel();
                // Removes the selected file from both the cached list and the grid; once the list
                // is empty the cache key is removed so the blank checks treat the dialog as having
                // no upload.
                int rowIndex = model.getEntryCurrentRowIndex(UPLOAD_URLS);
                cacheUrls = getPageCache().get(IntlTermWordImportPlugin.FILE_LIST_);

                List<Map<String, Object>> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUrls);
                String url = (String) model.getValue("url", rowIndex);
                filelist.removeIf(f -> f.get("url").equals(url));
                if (filelist.size() != 0) {
                    getPageCache().put(IntlTermWordImportPlugin.FILE_LIST_, SerializationUtils.serializeToBase64(filelist));
                    model.deleteEntryRow(UPLOAD_URLS, rowIndex);
                } else {
                    getPageCache().remove(FILE_LIST_);
                    model.deleteEntryRow(UPLOAD_URLS, rowIndex);
                }
                // The panel is hidden after both branches, even when rows remain.
                getView().setVisible(false, URLSFLEX);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        showLoadingOnBeforeUpload();
    }

    private void showLoadingOnBeforeUpload() {
        // With a file already listed this only shows a message and a cancelling indicator;
        // upload() is what cancels the transfer and hides that indicator.
        Boolean canUpload = canContinueUploadFile();
        if (!canUpload) {
            getView().showMessage(ResManager.loadKDString("只能上传一个文件。", "IntlTermWordImportPlugin_2", "bos-intlterm-formplugin", new Object[0]));
            LocaleString ls = new LocaleString(ResManager.loadKDString("取消上传中", "IntlTermWordImportPlugin_3", "bos-intlterm-formplugin", new Object[0]));
            getView().showLoading(ls);

        } else {
            LocaleString ls = new LocaleString(ResManager.loadKDString("上传中", "IntlTermWordImportPlugin_4", "bos-intlterm-formplugin", new Object[0]));
            getView().showLoading(ls);
        }
    }

    /**
     * Limits the dialog to one file: returns false as soon as the cached list has any entry, and
     * as a side effect makes the file panel visible.
     */
    public Boolean canContinueUploadFile() {
        List<Map<String, String>> files = new ArrayList<>();
        String cacheUrls = getPageCache().get(FILE_LIST_);
        if (StringUtils.isNotBlank(cacheUrls))
            files.addAll((List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(cacheUrls));
        if (files.size() >= 1) {
            getView().setVisible(true, URLSFLEX);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Merges the new URLs into the cached list and adds one grid row per URL, named after the
        // text after the last '/', so ".../dir/terms.xlsx" becomes "terms.xlsx".
        List<Map<String, String>> filelist = new ArrayList<>();
        String cacheUrls = getPageCache().get(FILE_LIST_);
        if (StringUtils.isNotBlank(cacheUrls))
            filelist.addAll((List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(cacheUrls));
        Arrays.stream(evt.getUrls()).forEach(fileUrlObj -> {
            Map<String, String> fileInfo = new HashMap<>();
            fileInfo.put("url", (String) fileUrlObj);
            String fileUrl = fileInfo.get("url");
            // Blank URLs are left out of the cached list, but a grid row is still created for
            // them.
            if (StringUtils.isNotBlank(fileUrl)) {
                filelist.add(fileInfo);
            }
            IDataModel model = getModel();
            int index = model.createNewEntryRow(UPLOAD_URLS);
            model.setValue("url", fileUrl, index);
            model.setValue("name", fileUrl.substring(fileUrl.lastIndexOf('/') + 1), index);
            // Records the last created row index so checkTitle can delete that row when the header
            // check fails.
            getPageCache().put("currentrow",index+"");
        });
        getView().setVisible(true, URLSFLEX);
        getPageCache().put(FILE_LIST_, SerializationUtils.serializeToBase64(filelist));
        getView().hideLoading();
    }

    @Override
    public void  upload(UploadEvent uploadEvent) {
        // Cancels the transfer when a file is already listed, closing the indicator that
        // beforeUpload opened.
        Boolean canUpload = canContinueUploadFile();
        if(!canUpload){
            uploadEvent.setCancel(true);
            getView().hideLoading();
        }

    }

    /**
     * ************************************  import excel data   ***********************************************************
     */

    protected List<Workbook> getWorkbooks() throws IOException, InvalidFormatException {
        // With nothing cached this shows a message and returns an empty list, so importData
        // handles no workbook.
        String cacheUrls = getPageCache().get(FILE_LIST_);
        if (StringUtils.isBlank(cacheUrls)) {
            getView().showMessage(ResManager.loadKDString("请上传文件，或等待文件上传完成。", "IntlTermWordImportPlugin_1", "bos-intlterm-formplugin", new Object[0]));
            return new ArrayList<>();
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<Map<String, String>> filelist = (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(cacheUrls);

        List<Workbook> workbooks = new ArrayList<>(10);
        for (Map<String, String> fileInfo : filelist) {
            String fileUrl = fileInfo.get("url");
            // Each stream is closed once the workbook is built; the workbooks themselves are
            // closed by importData.
            try (InputStream in = fileService.getInputStream(fileUrl)) {
                workbooks.add(WorkbookFactory.create(in));
            }
        }
        return workbooks;
    }

    /**
     * entry of import data
     */
    protected void importData() {
        try {
            List<Workbook> workbooks = getWorkbooks();
            for (Workbook workbook : workbooks) {
                // Try-with-resources closes each workbook after handle, even when handle throws.
                try (Workbook book = workbook) {
                    handle(book, entity);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from a bad ID value, sets progress to -1, which the OK
            // click treats as finished so a new import can start.
            if (progressMap == null) {
                progressMap = new HashMap<>(16);
            }
            progressMap.put(IMPORT_PROGRESS, -1);
            logger.error(String.format("【%s】引入数据失败", importCTSTermwordProcessFlag), e);
        }
        // Final publish of the progress state; handle writes the cache at the start of each row,
        // before updating the map, so only this write carries the last row's 100 and the error
        // file url.
        fileHandleCache.put(importCTSTermwordProcessFlag, JSONObject.toJSONString(progressMap), 600);
    }

    /**
     * 检查每一行数据，检查数据格式，并检查编码、所属应用及状态是否与系统中一致，如果一致则符合校验
     */
    private boolean checkRowData(Row row, Map<String, Object> existsMap) {
        // A row passes only when the format check returns null and existsData reports IS_CORRECT
        // true.
        boolean flag = true;
        String formatErrorInfo = ExcelImExportUtil.checkExcelLineFormat(row);

        //根据编码及名称等进行判断
        Map<String, Object> resultMap = existsData(row);

        // The map is owned by the caller so handle can read fid and type after validation.
        existsMap.putAll(resultMap);
        Boolean exists = (Boolean) existsMap.get(IS_CORRECT);

        if (formatErrorInfo != null || !exists) {
            List<String> errordata = ExcelImExportUtil.buildErrorData(row);
            // The reason written is the existsData message when that check failed, otherwise the
            // format message, otherwise the general mismatch text; a row with no error data is
            // still rejected but gets no error line.
            if (errordata.size() > 0) {
                List<String> error = new ArrayList<>(10);
                validData.add(error);
                String element = ResManager.loadKDString("无法匹配到系统内容，{字段1,字段2，字段n}应与系统内完全一致，请检查。", "IntlTermWordImportPlugin_5", "bos-intlterm-formplugin", new Object[0]);
                if (formatErrorInfo != null)
                    element = formatErrorInfo;
                if (!exists)
                    element = (String) existsMap.get(ERROR_INFO);
                //错误日志
                error.add(0, element);
                error.addAll(errordata);
            }
            flag = false;
        }
        return flag;
    }

    /**
     * excel data operate
     * 根据Excel中的原名称 数据状态 更新新名称 进行操作
     */
    protected void handle(Workbook workbook, String entityName) throws Exception {
        // Only the first sheet is read; row 0 is the header, and rows 1 through getLastRowNum are
        // data.
        Sheet sheet = workbook.getSheetAt(0);
        List<String> titles = new ArrayList<String>();
        titles.add(ResManager.loadKDString("异常原因", "IntlTermWordImportPlugin_7", "bos-intlterm-formplugin", new Object[0]));

        progressMap = new HashMap<>(16);
        //记录空数据条数
        int blankRowNum = 0;
        for (int rowNo = 1; rowNo <= sheet.getLastRowNum(); rowNo++) {
            //get process
            fileHandleCache.put(importCTSTermwordProcessFlag, JSONObject.toJSONString(progressMap), 600);
            progressMap.put("curRow", rowNo);
            // Integer percentage of the last row index, e.g. rowNo 3 of 12 gives 25.
            progressMap.put(IMPORT_PROGRESS, (rowNo * 100) / sheet.getLastRowNum());
            progressMap.put("lastRow", sheet.getLastRowNum());
            // Counts only the blank rows met so far, so the total can shrink as more blank rows
            // are found.
            progressMap.put("total", sheet.getLastRowNum() - blankRowNum);
            Row row = sheet.getRow(rowNo);
            boolean flag = true;

            //获取行对象，为空直接跳过
            if (row == null) {
                blankRowNum = blankRowNum + 1;
                flag = false;
            }

            //格式校验&数据校验
            Map<String, Object> existsMap = new HashMap<>();
            if (flag) {
                flag = checkRowData(row, existsMap);
            }

            if (flag) {
                Long fid = (Long) existsMap.get("fid");
                String type = (String) existsMap.get("type");
                try {
                    handleData(row, fid, type);
                } catch (Exception e) {
                    // A row that passed validation but failed to update is recorded with the
                    // update-failed reason.
                    List<String> errordata = ExcelImExportUtil.buildErrorData(row);
                    if (errordata.size() > 0) {
                        List<String> error = new ArrayList<>(10);
                        validData.add(error);
                        error.add(0, ResManager.loadKDString("HR术语新名称更新失败。", "IntlTermWordImportPlugin_8", "bos-intlterm-formplugin", new Object[0]));
                        error.addAll(errordata);
                    }
                }
            }

            // On the last row the error sheet is built: a reason column plus the entity's titles
            // as header, then every failed row. With 3 failed rows errorData has 4 entries and
            // failed is 3.
            if (rowNo == sheet.getLastRowNum()) {
                titles.addAll(Arrays.asList(ExcelImExportUtil.getExcelTitleLine().get(entityName)));
                List<List<String>> errorData = new ArrayList<>();
                errorData.add(titles);
                errorData.addAll(validData);
                progressMap.put("failed", errorData.size() - 1);
                progressMap.put(IMPORT_PROGRESS, 100);
                progressMap.put("url", ExcelUtil.createExcel(errorData, ExcelImExportUtil.getErrorTableName()));
            }
        }

    }

    protected void handleData(Row row, Long fid, String type) throws Exception {
        /* update  new name LOGIC */
        try {
            // type comes from existsData as "TERM" or "WORD"; any other value updates nothing.
            if ("TERM".equals(type)) {
                updateTerm(row, fid);
            } else if ("WORD".equals(type)) {
                updateWord(row, fid);
            }
        } catch (Exception exception) {
            // Logged and rethrown so handle records the row as failed.
            logger.error("词条引入失败", exception);
            throw exception;
        }
    }

    /**
     * 更新termword表中的termwordcust
     */
    private static void updateTerm(Row row, Long fid) {
        // An empty custom name, or one that is a single space, leaves the term unchanged.
        String termWordCustStr = ExcelUtil.getCellValue(row.getCell(ExcelImExportUtil.COLUMN_CUST_NAME_INDEX));
        if (termWordCustStr == null || "".equals(termWordCustStr) || " ".equals(termWordCustStr)) {
            return;
        }
        Object[] params = {fid};
        String selectSql = "SELECT ftermword FROM t_cts_termword WHERE fid = ?";
        // Keeps the last returned ftermword, or null when no row matches.
        String termword = DB.query(DBRoute.basedata, selectSql, params, rs -> {
            String ftermword = null;
            while (rs.next()) {
                ftermword = rs.getString("ftermword");
            }
            return ftermword;
        });
        // The status and custom name are updated only for a record whose term text is not blank.
        if (StringUtils.isBlank(termword)) {
            return;
        }
        TermReplaceHelper.updateTermWordStatus(fid, null, termWordCustStr);
    }

    private static void updateWord(Row row, Long fid) throws Exception {
        // Joins the component to its parent term to get the component text, application and
        // language used in the update below.
        String wordCompCustStr = ExcelUtil.getCellValue(row.getCell(ExcelImExportUtil.COLUMN_CUST_NAME_INDEX));

        /*装配查询所需的sql*/
        String querySql = "SELECT termwordcomp.fwordcompcust as fwordcompcust,termwordcomp.flanid as flanid,termwordcomp.fid as fid,termwordcomp.fwordcomp as fwordcomp,termword.fappid as fappid FROM t_cts_termwordcomp termwordcomp INNER JOIN t_cts_termword termword ON termwordcomp.fwordid = termword.fid WHERE termwordcomp.fid = ?";
        Object[] queryParams = {fid};
        Map<String, String> result = new HashMap<>(16);
        // The map is filled from the last row read, or with nulls when nothing matches.
        DB.query(DBRoute.basedata, querySql, queryParams, rs -> {
            String wordCompValue = null;
            String wordCompCust = null;
            String appIdValue = null;
            String lanIdValue = null;
            while (rs.next()) {
                wordCompValue = rs.getString(FWORDCOMP);
                wordCompCust = rs.getString("fwordcompcust");
                appIdValue = rs.getString(FAPPID);
                lanIdValue = rs.getString(FLANID);
            }
            result.put(FWORDCOMP, wordCompValue);
            result.put("fwordcompcust", wordCompCust);
            result.put(FAPPID, appIdValue);
            result.put(FLANID, lanIdValue);
            return result;
        });

        if (wordCompCustStr == null || "".equals(wordCompCustStr) || " ".equals(wordCompCustStr)) {
            return;
        }

        String wordComp = result.get(FWORDCOMP);
        String appId = result.get(FAPPID);
        // When no row matched, the language value is null and parsing it throws, so handle records
        // the row as failed.
        long lanId = Long.parseLong(result.get(FLANID));
        if (wordComp == null || appId == null) {
            throw new Exception();
        }

        // Enabled terms that share the component's application and language.
        String queryWordIdList = "SELECT fid FROM t_cts_termword WHERE fappid = ? and fenable = '1' and flanid = ?";
        List<Long> wordIdList = DB.query(DBRoute.basedata, queryWordIdList, new Object[]{appId, lanId}, rs -> {
            List<Long> idList = new ArrayList<Long>(10);
            while (rs.next()) {
                idList.add(rs.getLong("fid"));
            }
            return idList;
        });

        // Every component of those terms with the same fwordcomp text gets the new name and
        // pending-replace status, so one row can change many components. IDs go into the IN list
        // as numbers, e.g. [7, 9] gives "IN (7,9)".
        if (wordIdList.size() > 0) {
            Object[] params = {wordCompCustStr, TermStatusEnum.PENDING_REPLACE.getCode(), wordComp};
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("UPDATE t_cts_termwordcomp SET fwordcompcust = ? , fwordstatus = ? ");
            updateSql.append("WHERE fwordcomp = ? AND fwordid IN (");
            for (Long wordId : wordIdList) {
                updateSql.append(wordId).append(',');
            }
            // Removes the trailing comma left by the loop.
            updateSql.deleteCharAt(updateSql.length() - 1);
            updateSql.append(')');
            DB.update(DBRoute.basedata, updateSql.toString(), params);
            // The parent terms of the changed components are also marked pending-replace.
            TermReplaceHelper.updateStatus(wordIdList.toArray(), null, TermStatusEnum.PENDING_REPLACE.getCode());
        }
    }

    /**
     * 根据Excel中的fid 数据状态 更新新名称 进行操作
     */
    protected Map<String, Object> existsData(Row row) {

        // The result always has IS_CORRECT, plus ERROR_INFO when false, or type and fid when true.
        Map<String, Object> existMap = new HashMap<>(16);

        // The ID column's prefix picks the table: a value containing "T" is a term and is checked
        // first, one containing "W" is a component. Removing the letter gives the key, e.g.
        // "T1024" gives 1024; a non-numeric rest throws.
        String fidStr = ExcelUtil.getCellValue(row.getCell(ExcelImExportUtil.COLUMN_FID_INDEX));

        //Excel中用于匹配的名称
        String custName = ExcelUtil.getCellValue(row.getCell(ExcelImExportUtil.COLUMN_CUST_NAME_INDEX));

        //Excel中应用的名称  如果用户仅填写词条和词条组件 在上传 所以应用应该为null
        String appid = ExcelUtil.getCellValue(row.getCell(ExcelImExportUtil.COLUMN_APP_INDEX));

        //判断是术语还是词条
        if (fidStr.contains("T")) {
            Long fid = Long.valueOf(fidStr.replace("T", ""));
            /*term的逻辑 首先检测数据库中是否存在该数据
            数据库中存在数据  1.判断Excel中应用和数据库中是否一致 不一致返回前端异常信息
                            2.名称与系统一致则允许填写
                            3.否则判断数据状态是否为【已替换】或【部分替换】  是 返回前端异常信息
                                                                      否 填写数据等信息

            不存在返回前端信息 表示数据异常
             */
            boolean termWordExists = QueryServiceHelper.exists("cts_termword", fid);
            // When the term exists, its application must match the sheet: a term without one
            // rejects any application in the sheet, and a term with one rejects any other name, a
            // blank one included.
            if (termWordExists) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "cts_termword");
                DynamicObject dbAppid = dynamicObject.getDynamicObject("appid");
                String termwordcust = dynamicObject.getString("termwordcust");
                String wordstatus = dynamicObject.getString("wordstatus");
                if (dbAppid == null && StringUtils.isNotBlank(appid)) {
                    existMap.put(IS_CORRECT, false);
                    existMap.put(ERROR_INFO, ResManager.loadKDString("请删除该行数据所属应用，并重新上传。", "IntlTermWordImportPlugin_15", "bos-intlterm-formplugin", new Object[0]));
                } else if (dbAppid != null && !dbAppid.getString("name").equals(appid)) {
                    existMap.put(IS_CORRECT, false);
                    existMap.put(ERROR_INFO, ResManager.loadKDString("请勿修改数据所属应用，请重新上传。", "IntlTermWordImportPlugin_17", "bos-intlterm-formplugin", new Object[0]));
                } else {
                    // An unchanged name is always accepted; a changed one is rejected only when
                    // the status code, compared as a string, is REPLACED or PARTIAL_REPLACED.
                    if (custName.equals(termwordcust)) {
                        existMap.put(IS_CORRECT, true);
                        existMap.put("type", "TERM");
                        existMap.put("fid", fid);
                    } else if ((!String.valueOf(TermStatusEnum.REPLACED.getCode()).equals(wordstatus)) && (!String.valueOf(TermStatusEnum.PARTIAL_REPLACED.getCode()).equals(wordstatus))) {
                        existMap.put(IS_CORRECT, true);
                        existMap.put("type", "TERM");
                        existMap.put("fid", fid);
                    } else {
                        existMap.put(IS_CORRECT, false);
                        existMap.put(ERROR_INFO, ResManager.loadKDString("“已替换”或“部分替换”状态的术语，不能导入新名称，请修改。", "IntlTermWordImportPlugin_18", "bos-intlterm-formplugin", new Object[0]));
                    }
                }
            } else {
                existMap.put(IS_CORRECT, false);
                existMap.put(ERROR_INFO, ResManager.loadKDString("该行数据不存在于术语列表，请修改。", "IntlTermWordImportPlugin_9", "bos-intlterm-formplugin", new Object[0]));
            }

        } else if (fidStr.contains("W")) {
            /*word的逻辑 首先检测数据库中是否存在该数据
                        1.判断【词条组件(自定义)】是否与Excel内匹配，一致则允许填写
                        2.否则判断数据状态是否为【已替换】 是 返回前端异常消息【该状态不可填写】
                                                       否 填写数据等信息

               不存在返回前端信息 表示数据异常
            */
            Long fid = Long.valueOf(fidStr.replace("W", ""));
            // A component with an unchanged name is accepted; a changed one is rejected only in
            // REPLACED status.
            boolean exists = QueryServiceHelper.exists("cts_termwordcomp", fid);
            if (exists) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "cts_termwordcomp");
                String wordstatus = dynamicObject.getString("wordstatus");
                String wordcompcust = dynamicObject.getString(WORDCOMPCUST);

                if (custName.equals(wordcompcust)) {
                    existMap.put(IS_CORRECT, true);
                    existMap.put("type", "WORD");
                    existMap.put("fid", fid);
                } else {
                    if (String.valueOf(TermStatusEnum.REPLACED.getCode()).equals(wordstatus)) {
                        existMap.put(IS_CORRECT, false);
                        existMap.put(ERROR_INFO, ResManager.loadKDString("“已替换”或“部分替换”状态的词条，不能导入新名称，请修改。", "IntlTermWordImportPlugin_19", "bos-intlterm-formplugin", new Object[0]));
                    } else {
                        existMap.put(IS_CORRECT, true);
                        existMap.put("type", "WORD");
                        existMap.put("fid", fid);
                    }
                }
            } else {
                existMap.put(IS_CORRECT, false);
                existMap.put(ERROR_INFO, ResManager.loadKDString("该行数据不存在于词条列表，请修改。", "IntlTermWordImportPlugin_10", "bos-intlterm-formplugin", new Object[0]));
            }
        } else {//错误的数据
            //该行数据%s不存在，请修改。
            String numberName = ResManager.loadKDString("编码", "IntlTermWordImportPlugin_16", "bos-intlterm-formplugin", new Object[0]);
            String errorInfo = String.format(ResManager.loadKDString("该行数据%s不存在，请修改。", "IntlTermWordImportPlugin_12", "bos-intlterm-formplugin", new Object[0]), numberName);
            existMap.put(IS_CORRECT, false);
            existMap.put(ERROR_INFO, errorInfo);
        }
        return existMap;
    }

    /**
     * Returns how many rows the query returns when its single parameter is fid.
     */
    private int getQuery(Long fid, String sql) {
        return DB.query(DBRoute.basedata, sql, new Object[]{fid}, rs -> {
            int count = 0;
            while (rs.next()) {
                count++;
            }
            return count;

        });
    }

    private boolean checkTitle(String cacheUrls) throws IOException, InvalidFormatException {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<Map<String, String>> files = (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(cacheUrls);

        // More than one cached file is rejected before any file is opened.
        if (files.size() > 1) {
            getView().showMessage(ResManager.loadKDString("只能上传一个文件。", "IntlTermWordImportPlugin_13", "bos-intlterm-formplugin", new Object[0]));
            return false;
        }

        String fileUrl = files.get(0).get("url");
        // Opens the single file and requires a first sheet that has at least one row after the
        // header, with a header that matches the entity's expected titles.
        try (InputStream in = fileService.getInputStream(fileUrl); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            if (sheet == null || sheet.getLastRowNum() == 0 || !ExcelImExportUtil.checkExcelTitle(entity, sheet.getRow(0))) {
                // On a bad header the file list is cleared and the grid row stored as currentrow
                // is deleted, so the user must upload again.
                getPageCache().remove(FILE_LIST_);
                getView().showMessage(ResManager.loadKDString("文件格式不符合要求，请下载文件并保持原有格式和字段。", "IntlTermWordImportPlugin_14", "bos-intlterm-formplugin", new Object[0]));
                getView().setVisible(false, URLSFLEX);
                IDataModel model = getModel();
                model.deleteEntryRow(UPLOAD_URLS,  Integer.parseInt(getPageCache().get("currentrow")));
                return false;
            }
        }
        return true;
    }
}
