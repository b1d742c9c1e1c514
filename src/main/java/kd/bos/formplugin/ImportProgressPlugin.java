/*
 * Shows the progress of an import whose state lives in the intl-term distributed cache, under the
 * key passed as the form's custom parameter "key". The cached JSON carries importProgress, total,
 * curRow, lastRow, failed and url. On each progress-bar tick onProgress reads that JSON and fills
 * the row labels. At 100 or more it shows the success or failure panel and stops the bar; a
 * negative value removes the cache entry, shows an error and stops. The buttons open the failure
 * details url, reopen the import form in the parent view, or close this form.
 */
package kd.bos.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.helper.CacheHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImportProgressPlugin extends AbstractFormPlugin implements ProgresssListener{
	private static final String BTNOK="btnok";
	private static final String PROGRESSBARAP="progressbarap";
	private static final String SUCCESSPANEL="successpanel";
	private final static Log LOGGER = LogFactory.getLog(ImportProgressPlugin.class);
	
	/**
	 * Set in the constructor, so the cache handle exists before any event method uses it.
	 */
	private DistributeSessionlessCache cache = null;
	
	public ImportProgressPlugin() {
		cache = CacheHelper.getIntlTermCache();
	}
	
	/**
	 * Registers the buttons and attaches this plugin to the progress bar; without the listener
	 * onProgress is never called.
	 */
	public void initialize() {
		this.addClickListeners(new String[]{
				BTNOK,"btndetails","buttonap"
		});
		ProgressBar progressbar = this.getControl(PROGRESSBARAP);
		progressbar.addProgressListener(this);
	}
	
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		// Result panels and buttons stay hidden until the import reports completion.
		view.setVisible(Boolean.FALSE,"failpanel",SUCCESSPANEL, "btnclose", BTNOK);
		Label title = this.getControl("title");
		title.setText(ResManager.loadKDString("HR术语库", "ImportProgressPlugin_0", "bos-intlterm-formplugin",
				new Object[0]));
		ProgressBar progress = this.getControl(PROGRESSBARAP);
		// Starting the bar begins the ticks that drive onProgress.
		progress.start();
	}
	
	public void onProgress(ProgressEvent event) {
		int progress = 0;
		IFormView view = this.getView();
		String key = (String)this.getView().getFormShowParameter().getCustomParam("key");
		String importInfo = (String) cache.get(key) ;
		Label title = this.getControl("title");
		title.setText(ResManager.loadKDString("HR术语库", "ImportProgressPlugin_0", "bos-intlterm-formplugin",
				new Object[0]));
		// A missing or empty cache entry skips the tick without setting a progress value.
		if(StringUtils.isEmpty(importInfo)) {
			return;
		}else {
			JSONObject info = JSON.parseObject(importInfo);
			progress = info.getIntValue("importProgress");
			if(progress >= 0) {
				Label currRow = this.getControl("currentrow");
				Label rowCount = this.getControl("rowcount");
				Label handlecount = this.getControl("handlecount");
				int total = info.getIntValue("total");
				int curRow = info.getIntValue("curRow");
				int lastRow = info.getIntValue("lastRow");
				currRow.setText(curRow+"");
				rowCount.setText(lastRow+"");
				handlecount.setText(curRow+"");
				if(progress >= 100) {
					int failed = info.getIntValue("failed");
					if(failed>0) {
						Label success = this.getControl("success");
						Label fail = this.getControl("failed");
						// Success count is total minus failed; e.g. total 10 and failed 3 shows 7.
						success.setText(total-failed+"");
						fail.setText(failed+"");
						view.setVisible(Boolean.TRUE, "failpanel",BTNOK);
						Map<String,Object> notHidden = new HashMap<String,Object>();
						notHidden.put("gr", 1);
						view.updateControlMetadata("failpanel", notHidden);
						// Kept in page cache so the details button can open the failure report
						// url.
						this.getPageCache().put("url", info.getString("url"));
					}else {
						Label success = this.getControl("successall");
						success.setText(total+"");
						view.setVisible(Boolean.TRUE,SUCCESSPANEL);
						Map<String,Object> notHidden = new HashMap<String,Object>();
						notHidden.put("gr", 1);
						view.updateControlMetadata(SUCCESSPANEL, notHidden);
					}
					view.setVisible(Boolean.FALSE, "importpanel","btncancel");
					ProgressBar progressbar = this.getControl(PROGRESSBARAP);
					progressbar.stop();
				}else {
					if(lastRow > 0) {
						Map<String,Object> meta = new HashMap<String,Object>();
						meta.put("itime", 3000);
						view.updateControlMetadata(PROGRESSBARAP, meta);
					}
					// Progress is passed to the bar only while the import is still running.
					event.setProgress(progress);
				}
			}else {
				// Removing the entry makes later ticks return early at the empty check.
				cache.remove(key);
				view.showErrorNotification(ResManager.loadKDString("导入异常，请稍后重试。", "ImportProgressPlugin_1", "bos-intlterm-formplugin",
						new Object[0]));
				ProgressBar progressbar = this.getControl(PROGRESSBARAP);
				progressbar.stop();
			}
		}
	}

	
	public void click(EventObject evt) {
		String controlKey = ((Control)evt.getSource()).getKey();
		IFormView view = this.getView();
		if("btndetails".equals(controlKey)) {
			view.openUrl(this.getPageCache().get("url"));
		}else if(BTNOK.equals(controlKey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("cts_termwordimport");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The reopened import form reports its closing to IntlTermWordPlugin with action id
			// "import".
			CloseCallBack callback = new CloseCallBack(IntlTermWordPlugin.class.getName(), "import");
			showParameter.setCloseCallBack(callback);
			// The import form is opened in the parent view because this view is closed right
			// after.
			view.getParentView().showForm(showParameter);
			view.close();
		}else if("buttonap".equals(controlKey)) {
			view.close();
		}
	}
}
