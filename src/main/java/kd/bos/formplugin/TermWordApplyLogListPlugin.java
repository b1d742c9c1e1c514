/*
 * Limits the term change detail list to rows whose termwordlogid equals the termwordlogid custom
 * parameter passed by the form that opened it.
 */
package kd.bos.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 术语修改记录-列表
 *
 */
public class TermWordApplyLogListPlugin extends AbstractListPlugin {

    private static final String TERMWORD_LOG_ID = "termwordlogid";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The cast needs a Long here; TermWordLogListPlugin passes the log's primary key under
        // this name.
        Long termwordLogId = (Long) this.getView().getFormShowParameter().getCustomParam(TERMWORD_LOG_ID);
        // 根据术语修改记录，显示术语明细
        QFilter qFilter = new QFilter(TERMWORD_LOG_ID, "=", termwordLogId);
        e.addCustomQFilter(qFilter);
    }
}
