/*
 * On initialize, shows the cts_termword_list list inside the current form, so opening this list
 * displays that one in its place.
 */
package kd.bos.formplugin;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class TermWordTempPlugin extends AbstractListPlugin {
	private static final String CTS_TERM_WORD_LIST = "cts_termword_list";

	@Override
	public void initialize() {
		super.initialize();
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(CTS_TERM_WORD_LIST);
		parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
		this.getView().showForm(parameter);
	}

}
