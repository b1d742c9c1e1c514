/*
 * Shows the term change log, limited to replace and revert entries, and opens their details.
 * setFilter narrows rows to the term ids passed by the opener, or to all enabled terms in
 * cts_termword when none are passed. A custom data provider sorts by id descending when no sort is
 * set. It also adds a typehyperlink text column with link text for replace and revert rows.
 * Clicking that link opens the cts_termwordapplylog list in a modal window and passes the log id,
 * which TermWordApplyLogListPlugin then filters on.
 */
package kd.bos.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.common.builder.FilterAndSortBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.enums.TermWordLogTypeEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 术语修改记录-列表
 */
public class TermWordLogListPlugin extends AbstractListPlugin {

    private static final String ID = "id";
    private static final String CTS_TERMWORDLOG = "cts_termwordlog";
    private static final String CTS_TERMWORDAPPLYLOG = "cts_termwordapplylog";
    private static final String TERM_WORD_LOG_ID = "termwordlogid";
    private static final String TYPE = "type";
    private static final String WORD_ID = "wordid";
    private static final String TERM_WORD_COMP = "termwordcomp";
    private static final String SELECTED_TERMWORD_ID_LIST = "selectedTermwordIdList";
    private static final String TYPE_HYPERLINK = "typehyperlink";
    private static final String CTS_TERMWORD = "cts_termword";

    /**
     * Holds the replace and revert codes as strings, filled once by the static block, for the type
     * "in" filter.
     */
    private static final List<String> typeList = new ArrayList<>();

    static {
        typeList.add(String.valueOf(TermWordLogTypeEnum.REPLACE.getCode()));
        typeList.add(String.valueOf(TermWordLogTypeEnum.REVERT.getCode()));
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink handling leaves the modal below as the only response to
        // the click.
        args.setCancel(true);
        // 获取主键id
        Long termWordLogId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        QFilter idFilter = new QFilter(ID, "=", termWordLogId);
        // The type is read again from the database by primary key rather than taken from the
        // clicked row.
        DynamicObject termWordLogDy = QueryServiceHelper.queryOne(CTS_TERMWORDLOG, "id, type", idFilter.toArray());
        int type = termWordLogDy.getInt(TYPE);
        // Other log types open nothing, although setFilter already limits the list to these two
        // types.
        if (TermWordLogTypeEnum.REPLACE.getCode() == type || TermWordLogTypeEnum.REVERT.getCode() == type) {
            ListShowParameter logListShowParameter = new ListShowParameter();
            logListShowParameter.setBillFormId(CTS_TERMWORDAPPLYLOG);
            logListShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("580px");
            styleCss.setWidth("960px");
            logListShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // The log id becomes the termwordlogid filter of the list opened here.
            logListShowParameter.setCustomParam(TERM_WORD_LOG_ID, termWordLogId);
            getView().showForm(logListShowParameter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        List<Long> selectedTermwordIdList = (List<Long>) showParameter.getCustomParam(SELECTED_TERMWORD_ID_LIST);
        // 当从术语管理列表界面打开术语修改记录列表时，selectedTermwordIdList不为空，根据分录id，显示对应术语修改记录
        if (selectedTermwordIdList != null && !selectedTermwordIdList.isEmpty()) {
            QFilter wordInfoFilter = new QFilter(WORD_ID, "in", selectedTermwordIdList);
            e.addCustomQFilter(wordInfoFilter);
        } else {
            // Without passed ids, only logs of enabled terms are shown; if no term is enabled, the
            // in filter gets an empty set.
            QFilter qFilter = new QFilter("enable", "=", '1');
            Set<Long> ids = QueryServiceHelper.query(CTS_TERMWORD, ID, qFilter.toArray()).stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            QFilter wordInfoFilter = new QFilter(WORD_ID, "in", ids);
            e.addCustomQFilter(wordInfoFilter);
        }
        // The type restriction is added on both branches.
        QFilter typeFilter = new QFilter(TYPE, "in", typeList);
        e.addCustomQFilter(typeFilter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installing this provider is what adds the default sort and the hyperlink column.
        args.setListDataProvider(new TermWordLogProvider());
    }

    static class TermWordLogProvider extends ListDataProvider implements FilterAndSortBuilder {

        public TermWordLogProvider() {
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 设置默认排序
            if (this.getOrderByExpr() == null) {
                // This applies only when no sort has been chosen, so the newest ids come first.
                this.setOrderByExpr("id DESC");
            }

            DynamicObjectCollection collection = super.getData(start, limit);
            if (!collection.isEmpty()) {
                // 添加动态属性
                DynamicObjectType dynamicObjectType = collection.get(0).getDynamicObjectType();
                dynamicObjectType.addProperty(new DynamicSimpleProperty(TYPE_HYPERLINK, String.class, ""));
            }

            for (DynamicObject dy : collection) {
                // type is read as text and parsed, so a non-numeric value would throw
                // NumberFormatException.
                int type = Integer.parseInt(dy.getString("type"));

                if (TermWordLogTypeEnum.REPLACE.getCode() == type || TermWordLogTypeEnum.REVERT.getCode() == type) {
                    // Other types keep the empty default, so their cell shows no link text.
                    dy.set(TYPE_HYPERLINK, ResManager.loadKDString("查看详情", "TermWordLogListPlugin_0", "bos-intlterm-formplugin"));
                }
            }
            return collection;
        }
    }
}
