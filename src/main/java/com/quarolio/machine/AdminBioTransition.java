/*
 * Waits for an earlier biometric prompt to close before running the next step. The first check
 * comes after 700 ms, then it checks again every 100 ms. It fails on the 30th check that is still
 * not settled, about 3.6 seconds in total. If the page is no longer valid, or settled throws, it
 * stops at once with a failure message.
 */
package com.quarolio.machine;

public final class AdminBioTransition {
    public static final long INITIAL_DELAY_MS = 700;
    private AdminBioTransition() {}

    public interface Scheduler { void postDelayed(Runnable runnable, long delayMillis); }
    public interface State { boolean settled() throws Exception; boolean valid(); }
    public interface Failure { void fail(String message); }

    public static void afterDismissed(Scheduler scheduler, State state, Runnable next, Failure failure) {
        scheduler.postDelayed(new Runnable() {
            // The counter lives in this anonymous Runnable, which posts itself again as this, so
            // every retry counts toward the same limit.
            int retries;
            @Override public void run() {
                if (!state.valid()) { failure.fail("验证页面已离开，请重新扫码"); return; }
                try {
                    if (state.settled()) {
                        next.run();
                        return;
                    }
                    if (++retries < 30) scheduler.postDelayed(this, 100);
                    else failure.fail("上一次指纹／人脸窗口尚未关闭，请重新准备验证");
                } catch (Exception e) {
                    failure.fail("无法切换到设备绑定验证，请重新准备验证");
                }
            }
        }, INITIAL_DELAY_MS);
    }
}
