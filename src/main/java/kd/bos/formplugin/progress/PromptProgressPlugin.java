/*
 * Shows an update's progress on a form by reading a progress value from the shared
 * international-term cache each time the progress bar ticks. registerListener attaches this plugin
 * to the bar, afterCreateNewData starts it, and every onProgress call reads the cached value,
 * turns it into a percentage and stops the bar on completion or failure.
 */
package kd.bos.formplugin.progress;

import java.util.EventObject;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.helper.CacheHelper;

@Deprecated
public class PromptProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESS_AP = "progressbarap";
    private static final String PROMPT_PROGRESS_CACHE = "promptProgress";
    /**
     * Shared with whatever code writes the progress entry; onProgress only reads the entry and
     * removes it when it finishes.
     */
    private final DistributeSessionlessCache cache = CacheHelper.getIntlTermCache();

    @Override
    public void registerListener(EventObject event) {
        addClickListeners("btnok", "btndetails", "buttonap");
        ProgressBar bar = getView().getControl(PROGRESS_AP);
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar progress = this.getControl(PROGRESS_AP);
        progress.start();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar progressbar = this.getControl(PROGRESS_AP);
        Label title = this.getControl("title");

        // A missing entry counts as failure, so the writer must store the value before the bar
        // starts ticking.
        String progressValue = (String) cache.get(PROMPT_PROGRESS_CACHE);

        try {
            if (progressValue == null) {
                // 缓存中没有进度，视为更新失败
                title.setText(ResManager.loadKDString("更新失败", "PromptProgressPlugin_0", "bos-intlterm-formplugin", new Object[0]));
                progressbar.stop();
                return;
            }
            // The value is two numbers joined by an underscore, a done count then a total; for
            // example "3_4" gives 3 / 4 * 100 = 75.
            String[] str = progressValue.split("_");
            int percent = (int) (Float.parseFloat(str[0]) / Float.parseFloat(str[1]) * 100);
            evt.setProgress(percent);
            // 任务进行或完成
            if (percent == 100) {
                // The entry is removed on success so a later run does not see a finished value.
                cache.remove(PROMPT_PROGRESS_CACHE);
                title.setText(ResManager.loadKDString("更新成功", "PromptProgressPlugin_1", "bos-intlterm-formplugin", new Object[0]));
                progressbar.stop();
            }
        } catch (Exception e) {
            cache.remove(PROMPT_PROGRESS_CACHE);
            progressbar.stop();
            title.setText(ResManager.loadKDString("更新失败", "PromptProgressPlugin_0", "bos-intlterm-formplugin", new Object[0]));
        }

    }

}
