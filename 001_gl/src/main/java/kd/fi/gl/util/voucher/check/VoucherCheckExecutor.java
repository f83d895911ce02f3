/*
 * Runs every voucher check selected on a page in one call to execute, while onProgress runs on the
 * progress bar's polls and reports from the same page cache. The two share state only through two
 * cache keys, one for the percentage and one for the failed-check text. They find the page again
 * by the stored pageId through the session. execute must write the result before it writes 100,
 * because onProgress treats 100 as finished, shows the outcome and then clears both keys.
 */
package kd.fi.gl.util.voucher.check;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.SessionManager;

/**
 * 凭证检查执行器：执行页面上选中的凭证检查类型（字段 voucherchecktype，逗号分隔），
 * 进度和结果放在页面缓存，由进度条（progressbarap）轮询时展示。
 */
public class VoucherCheckExecutor implements ProgresssListener {
    private static final String PROGRESS = "voucherCheckProgress";
    private static final String RESULT = "voucherCheckResult";
    private final String pageId;

    public VoucherCheckExecutor(String pageId) {
        this.pageId = pageId;
    }

    public void execute() {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache cache = view.getPageCache();
        Object selected = view.getModel().getValue("voucherchecktype");
        // A null value means no checks were selected, which gives an empty array, so the loop
        // never runs.
        String[] values = selected == null ? new String[0] : selected.toString().split(",");
        StringJoiner failed = new StringJoiner("、");
        int done = 0;
        for (String value : values) {
            // Values are trimmed so that "1, 3" still matches. An unknown value gives null: it is
            // skipped without counting as a failure, but it still advances the progress.
            VoucherCheckType type = VoucherCheckType.of(value.trim());
            if (type != null && !type.createTask().execute()) {
                failed.add(type.getDescription());
            }
            // Progress is capped at 99 while checks are running. For example, with 3 checks it
            // reports 33, 66 and then 99. Math.max keeps an empty array from dividing by zero.
            cache.put(PROGRESS, String.valueOf(++done * 99 / Math.max(values.length, 1)));
        }
        cache.put(RESULT, failed.length() == 0 ? "" : failed.toString());
        // 100 is written only after RESULT, so a poll that sees 100 always finds the final result.
        cache.put(PROGRESS, "100");
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache cache = view.getPageCache();
        String progress = cache.get(PROGRESS);
        int percent = progress == null ? 0 : Integer.parseInt(progress);
        evt.setProgress(percent);
        // Below 100 the poll only updates the bar.
        if (percent < 100) {
            return;
        }
        ((ProgressBar) view.getControl("progressbarap")).stop();
        String failed = cache.get(RESULT);
        if (failed == null || failed.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("凭证检查通过。", "VoucherCheckExecutor_0", "fi-gl-formplugin"));
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("凭证检查未通过：%s", "VoucherCheckExecutor_1", "fi-gl-formplugin"), failed));
        }
        // Both keys are cleared after the outcome is shown, so the next run starts from 0 with no
        // stale failures.
        cache.remove(PROGRESS);
        cache.remove(RESULT);
    }
}
