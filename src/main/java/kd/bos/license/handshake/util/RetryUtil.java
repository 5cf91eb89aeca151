/*
 * Runs a boolean-returning function again and again, with a fixed sleep between tries, until it
 * returns true, the retries run out, or the sleep is interrupted.
 */
package kd.bos.license.handshake.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RetryUtil {

    private static final Log log = LogFactory.getLog(RetryUtil.class);

    /**
     * @desc   重试机制实现，首次执行失败后最多再重试 maxRetries 次执行 function 函数。
     *         成功返回 true，否则返回 false；maxRetries 小于等于 0 时不执行，直接返回 true。
     *         每次尝试失败后都会等待 retryDelaySeconds 秒再进行下一次尝试。
     * @param  function              要尝试执行的函数，接收参数数组，返回是否执行成功。
     * @param  maxRetries            最大重试次数。
     * @param  retryDelaySeconds     每次重试之间的等待时间（单位：秒）。
     * @param  params                function 函数需要的额外参数。不定长参数，可以直接传递多个对象。
     * @return boolean               成功返回 true，否则返回 false。
     */
    public boolean retry(Function<Object[], Boolean> function, int maxRetries, int retryDelaySeconds, Object... params) {
        // A non-positive retry count skips the function entirely and still reports success.
        if (maxRetries <= 0) {
            return true;
        }

        // Counts completed sleeps, so the attempt in progress is always retryCount + 1.
        int retryCount = 0;
        while (true) {
            try {
                // 调用函数并尝试执行
                if (function.apply(params)) {
                    return true;
                }
            } catch (Exception e) {
                // 处理异常，输出异常消息
                log.error("第%d次执行发生异常: %s%n", retryCount + 1, e.getMessage());
            }
            // Checked only after a failed attempt. With maxRetries = 2 the function runs up to
            // three times with two sleeps, then returns false.
            if (retryCount >= maxRetries) {
                return false;
            }
            try {
                // 使用 TimeUnit 将秒转换为毫秒，线程等待
                long delayMillis = TimeUnit.SECONDS.toMillis(retryDelaySeconds);
                TimeUnit.MILLISECONDS.sleep(delayMillis);
                // Incremented only after a full sleep, so an interrupted wait never counts as a
                // retry.
                retryCount++;
            } catch (InterruptedException e) {
                // 恢复中断状态，再次中断当前线程
                Thread.currentThread().interrupt(); 
                log.error("重试等待被中断: " + e.getMessage());
                return false; 
            }
        }
    }
}
