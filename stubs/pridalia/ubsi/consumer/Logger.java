// 框架类 pridalia.ubsi.consumer.Logger 的替代实现（stub）：按日写入<运行路径>/pridalia.ubsi.logs/
package pridalia.ubsi.consumer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class Logger {

    final String type;
    final String id;

    Logger(String type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * 记录错误日志
     */
    public void error(String tips, Exception e) {
        Config.LogOpt opt = Context.LogConfig.options;
        if (opt != null && !opt.error) {
            return;
        }
        Date now = new Date();
        String line = String.format("%tF %<tT.%<tL ERROR [%s] %s/%s %s: %s%n", now, Context.LogApp, type, id, tips, e);
        File dir = new File(Context.RunPath, Context.LOG_PATH);
        try {
            dir.mkdirs();
            synchronized (Logger.class) {
                Files.write(new File(dir, String.format("%tF.log", now)).toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
}
