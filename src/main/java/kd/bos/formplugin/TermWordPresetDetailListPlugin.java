/*
 * After data binding, fills the preset detail list's customname and isreplaced cells for the
 * preset whose id is passed as termpresetid. It loads the clouds linked to that preset. For each
 * detail row it looks up enabled cts_termword entries that match the row's oldname, belong to
 * those clouds and have wordstatus 3 or 4. Matching rows put their distinct custom names into
 * customname; rows with no match get isreplaced set to false.
 */
package kd.bos.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TermWordPresetDetailListPlugin extends AbstractListPlugin {
	private static final String CTS_TERMWORD_PRESET = "cts_termword_preset";
	private static final String CTS_TERM_PRESET_DETAIL = "cts_term_preset_detail";
	private static final String CTS_TERMWORD = "cts_termword";
	private static final String TERM_PRESET_ID = "termpresetid";
	private static final String BILLLISTAP = "billlistap";
	private static final String OLDNAME = "oldname";
	private static final String TERMWORDCUST = "termwordcust";
	private static final String CLOUDS = "clouds";

	@Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pkValue = formShowParameter.getCustomParam(TERM_PRESET_ID);
        // Without the parameter, the list stays as bound and no cells are changed.
        if (pkValue != null) {
        	BillList billlistap = this.getView().getControl(BILLLISTAP);
        	
        	// 获取预置方案关联的云
        	DynamicObject termPresetDy = BusinessDataServiceHelper.loadSingle(CTS_TERMWORD_PRESET, CLOUDS, new QFilter("id", "=", pkValue).toArray());
        	DynamicObjectCollection clouds = termPresetDy.getDynamicObjectCollection(CLOUDS);
        	// The fbasedataid object of each cloud entry supplies the pk used in the cloudid
        	// filter.
        	List<Object> cloudList = clouds.stream().map(
        			cloud -> cloud.getDynamicObject("fbasedataid").getPkValue()
        			).collect(Collectors.toList());
        	
        	QFilter qFilter = new QFilter(TERM_PRESET_ID, "=", pkValue);
    		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(CTS_TERM_PRESET_DETAIL, OLDNAME, qFilter.toArray());
    		// The index i addresses the list row, so this relies on load returning the details in
    		// the same order as the bound rows.
    		for(int i=0; i < dynamicObjects.length; i++ ) {
    			String oldname = dynamicObjects[i].getString(OLDNAME);
    			
    			QFilter filter = new QFilter("termword", "=", oldname)
    						.and(new QFilter("cloudid","in",cloudList))
    						.and(new QFilter("wordstatus","in",Arrays.asList("3","4")))
    						.and(new QFilter("enable","=","1"));
				DynamicObject[] termwords = BusinessDataServiceHelper.load(CTS_TERMWORD, TERMWORDCUST, filter.toArray());
				if(termwords.length > 0) {
					// 一个oldname存在很多个同优先级的新名词
					String termWordCust = Arrays.stream(termwords).map(
							(termword) -> {
								return termword.getString(TERMWORDCUST);
							}
							).collect(Collectors.toSet()).toString();
					billlistap.setCellFieldValue("customname", i, termWordCust.substring(1, termWordCust.length()-1));
				} else {
					billlistap.setCellFieldValue("isreplaced", i, false);
				}
    		}
        }
    }
}
