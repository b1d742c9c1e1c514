/*
 * Tracks a long operation's progress in the intl-term cache as "present_total", optionally
 * followed by "_" and a JSON of params, with the expiry refreshed on every write.
 * circleProgressHeader sets the initial entry, and circleProgressTail adds one to the present
 * count for each step. presentProgress turns the entry into an integer percentage. isFinished
 * treats 100 or more, or a missing entry, as done and removes the key.
 */
package kd.bos.helper;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public final class OPTProgressHelper {
    /**
     * 初始化头
     * value  前面是当前进度；后面是总进度；最后面是参数json
     */
    public static void circleProgressHeader(String optKey, int present, int total, Map<String, String> params) {
        // Rejects negative counts with a localized message.
        if (present < 0 || total < 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数异常", "OPTProgressHelper_0", "bos-intlterm-formplugin", new Object[0]));
        }
        // Example: present 0, total 5 and params {"a":"b"} produce "0_5_" followed by that JSON.
        String value = String.format("%s_%s", present, total);
        if (params != null && params.size() != 0) {
            String p = SerializationUtils.toJsonString(params);
            value = String.format("%s_%s", value, p);
        }
        CacheHelper.getIntlTermCache().put(optKey, value, 60 * 60);
    }

    /**
     * 不断刷新进度,遍历一次进行一次进度更新
     */
    public static void circleProgressTail(String optKey) {
        // Once done, isFinished has already removed the key, so nothing more is written.
        Boolean finished = isFinished(optKey);
        if (finished) {
            return;
        }

        String progress = (String) CacheHelper.getIntlTermCache().get(optKey);
        String value;
        if (StringUtils.isNotBlank(progress)) {
            // The limit of 3 keeps the JSON in one piece even when it contains underscores;
            // "2_5_{...}" becomes "3_5_{...}".
            String[] progresses = progress.split("_", 3);
            value = String.format("%s_%s", Integer.parseInt(progresses[0]) + 1, progresses[1]);
            if (progresses.length == 3) {
                value = String.format("%s_%s", value, progresses[2]);
            }
            // The entry is written back only when one exists; a blank entry is left alone.
            CacheHelper.getIntlTermCache().put(optKey, value, 60 * 60);
        }
    }

    /**
     * 当前进度
     */
    public static int presentProgress(String optKey) {
        String progress = (String) CacheHelper.getIntlTermCache().get(optKey);
        if (StringUtils.isNotBlank(progress)) {
            // Only the first two fields are read, so splitting the JSON part does no harm.
            String[] progresses = progress.split("_");
            int total = Integer.parseInt(progresses[1]);
            // Integer division truncates: 2 of 3 gives 66. A total of 0, like a missing entry,
            // counts as 100.
            return total == 0 ? 100 : Integer.parseInt(progresses[0]) * 100 / total;
        } else {
            return 100;
        }
    }

    /**
     * 判断是否完成
     */
    public static Boolean isFinished(String optKey) {
        int i = presentProgress(optKey);
        // Below 100 the entry is kept; at 100 or more it is removed before returning true.
        if (i < 100 && i != -1) {
            return Boolean.FALSE;
        }
        CacheHelper.getIntlTermCache().remove(optKey);
        return Boolean.TRUE;
    }

    public static void remove(String optKey) {
        CacheHelper.getIntlTermCache().remove(optKey);
    }
}
