/*
 * Base for the term-word scheduled tasks, giving helper code one type to report progress through.
 * The two feedback hooks do nothing here and are overridden by the tasks that need them.
 */
package kd.bos.formplugin.task;

import java.util.Map;

import kd.bos.schedule.executor.AbstractTask;

public abstract class AbstractTermWordTask extends AbstractTask {

    public void feedbackTaskProgress(int progress, String progressDesc, Map<String, Object> customdata) {
        feedbackProgress(progress,progressDesc,customdata);
    }

    /**
     * Called with the position within a total and a weight that scales the percentage.
     */
    public void feedbackTermResProgress(int index, int resTermsSize, int weight){}

    public void feedbackApplyTermResProgress(int index, int applyTermsSize){}

    @Override
    public void checkIsStop() {
        super.checkIsStop();
    }
}
