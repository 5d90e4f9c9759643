/*
 * Keeps a countdown fixed at 3600000 ms that starts on construction, with pause and a reset to
 * 180000 ms left. getRemainingTime derives the figure from endTime, startTime and durationMs and
 * never returns below zero.
 */
package unnamed;

// 倒数定时器
public final class CountdownTimer {
    private long durationMs;
    private long endTime;
    private long startTime;
    private boolean running;

    // 持续时间固定为3600000毫秒，参数未使用
    public CountdownTimer(long duration) {
        durationMs = 3600000L;
        start();
    }

    // 开始计时
    public final void start() {
        running = true;
        endTime = (startTime = System.currentTimeMillis());
    }

    // 将剩余时间重设为180000毫秒，参数未使用
    public final void restartWithPenalty(long penaltyMs) {
        startTime = System.currentTimeMillis();
        endTime = (startTime + 180000 - durationMs);
    }

    // 返回剩余时间（毫秒）
    public final long getRemainingTime() {
        long now = System.currentTimeMillis();
        long remaining;
        // While running, the now terms cancel and the result is endTime - startTime + durationMs.
        // Once paused, endTime + durationMs - now falls with the clock.
        if ((remaining = (endTime + durationMs - now) + (running ? now - startTime : 0L)) > 0L) {
            return remaining;
        }
        return 0L;
    }

    public final void pause() {
        if (running) {
            running = false;
            endTime += System.currentTimeMillis() - startTime;
        }
    }
}
